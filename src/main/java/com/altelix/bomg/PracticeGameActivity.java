/*
 * Hosts a practice game. onCreate fits the game frame to the stored screen size, saves the
 * adjusted size, and builds a GameController from the intent extras. Pause and resume are
 * forwarded to the controller's board GL view, and BACK uses a two-press exit.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.chess.ui.board.GameController;

public class PracticeGameActivity extends Activity {
    public GameController game;

    public Handler handler;
    public boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        ThisApp app = (ThisApp) getApplicationContext();
        int[] dims = app.screenSize;
        // Uses the same 1.5 ratio fit: when dims[1] is under 1.5 times dims[0], dims[0] becomes
        // (int)(dims[1]/1.5) and the frame width. For example, {1998, 1080} is stored as {720,
        // 1080}.
        int xSz = dims[0];
        int ySz = dims[1];
        if (ySz >= xSz * 1.5f) {
            setContentView(R.layout.activity_game);
        } else {
            setContentView(R.layout.activity_game2);
            xSz = (int) (ySz / 1.5f);
            FrameLayout gameFrameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);
            gameFrameLayout.getLayoutParams().width = xSz;
        }
        app.setScreenSize(new int[]{xSz, ySz});
    
        handler = new Handler();
    
        Intent intent = getIntent();
        // When the extras are absent, board_type defaults to false, difficulty to 2 and piece
        // color to 1.
        boolean boardType = intent.getBooleanExtra("board_type", false);
        int difficultyLevel = intent.getIntExtra("difficulty_level", 2);
        int colorForPieces = intent.getIntExtra("color_for_pieces", 1);
        game = new GameController(this, boardType, difficultyLevel, colorForPieces);

    }

    @Override
    public void onBackPressed() {
        // A second BACK within 2000 ms exits; otherwise the delayed task clears the flag.
        if (exitPending) {
            ExitHelper.exitApp();
        } else {
            exitPending = true;
            Toast.makeText(this, "Click BACK again to exit!", Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onPause() {
        // The GL view is paused before super.onPause and resumed after super.onResume; the null
        // check covers a board view without a GL view.
        if (game.boardView.glView != null) {
            game.boardView.glView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (game.boardView.glView != null) {
            game.boardView.glView.onResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
