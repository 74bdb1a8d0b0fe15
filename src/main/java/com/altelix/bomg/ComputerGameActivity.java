/*
 * Hosts a dice game against the computer. onCreate measures the display, picks one of three
 * layouts from the ratio of the long side to the short side, stores the resulting size in the
 * application object, and builds a GameController from the intent extras. The back key, pause and
 * resume all go through the controller's presenter and its surface view, so onCreate must set game
 * before any of them run.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.dice.game.turn.GameController;
import app.dice.game.turn.GamePresenter;

public class ComputerGameActivity extends Activity {
    public GameController game;

    public Handler handler;
    public boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);
    
        // ySz is the long side and xSz the short side, whatever the orientation. A ratio under
        // 1.35 shrinks the short side and a ratio above 1.85 caps the long side. For example,
        // 1080x2400 gives 2400 > 1998, so activity_game2 is used with a frame width of 1998, while
        // 1200x1600 gives 1600 < 1620, so activity_game3 is used with a frame height of
        // (int)(1600/1.35) = 1185.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int hight = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        int ySz = Math.max(width, hight);
        int xSz = Math.min(width, hight);
        FrameLayout gameFrameLayout;
        if (ySz < xSz * 1.35f) {
            setContentView(R.layout.activity_game3);
            xSz = (int) (ySz / 1.35f);
            gameFrameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);
            gameFrameLayout.getLayoutParams().height = xSz;
        } else if (ySz > xSz * 1.85f) {
            setContentView(R.layout.activity_game2);
            ySz = (int) (xSz * 1.85f);
            gameFrameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);
            gameFrameLayout.getLayoutParams().width = ySz;
        } else {
            setContentView(R.layout.activity_game);
        }
    
        ThisApp app = (ThisApp) getApplicationContext();
        // Stored as {long side, short side} after clamping; the other game activities read this
        // array by position.
        app.setScreenSize(new int[]{ySz, xSz});
    
        handler = new Handler();
    
        Intent intent = getIntent();
        // When an extra is missing, the numeric settings fall back to 1 and the doubling cube to
        // false.
        int difficultyLevel = intent.getIntExtra("difficulty_level", 1);
        int matchLength = intent.getIntExtra("match_length", 1);
        boolean doublingCubeUsed = intent.getBooleanExtra("doubling_cube_used", false);
        int colorForPieces = intent.getIntExtra("color_for_pieces", 1);
        int boardDirection = intent.getIntExtra("board_direction", 1);
        game = new GameController(this, difficultyLevel, matchLength, doublingCubeUsed, colorForPieces, boardDirection);
    
    }

    @Override
    public void onBackPressed() {
        // BACK first closes the topmost overlay (closeTask), queued on the GL thread.
        // The double-press exit applies only when no overlay is shown.
        GamePresenter presenter = game.presenter;
        Runnable close = presenter.closeTask();
        if (close != null) {
            presenter.surfaceView.queueEvent(close);
            return;
        }
        // A second BACK within 2000 ms of the first exits the app; otherwise the delayed task
        // clears the flag, so a single press only shows the toast.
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
        // Pauses the GL surface before the activity's own pause; the null check covers a presenter
        // whose surface view does not exist.
        if(game.presenter.surfaceView != null) {
            game.presenter.surfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(game.presenter.surfaceView != null) {
            game.presenter.surfaceView.onResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
