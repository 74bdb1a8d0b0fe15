/*
 * Hosts a game built by GameController in a full-screen Activity: onCreate picks one of two
 * layouts from the screen proportions, narrows the game frame on wide screens, and constructs the
 * controller with the difficulty and piece colour passed in the Intent. BACK needs two presses
 * within two seconds to call ExitHelper.exitApp, with exitPending as the shared flag that a
 * delayed Handler task resets. Pause and resume are forwarded to the controller's view.glView when
 * it exists.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.chess.game.controller.GameController;

public class AiGameActivity extends Activity {
    public boolean exitPending = false;
    public Handler handler;

    public GameController game;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ThisApp app = ((ThisApp)getApplicationContext());

        int w = app.screenSize[0];
        int h = app.screenSize[1];

        // Height must be at least 1.5 times width to keep the plain layout; for example 1080x1920
        // passes (1920 >= 1620), while 1200x1600 fails (1600 < 1800) and the frame becomes
        // 1600/1.5 = 1066 wide after truncation.
        float aspect = 1.5f;

        // On screens that are too wide the game frame is narrowed to keep the aspect ratio
        if (h >= w * aspect) {
            setContentView(R.layout.activity_game);
        } else {
            setContentView(R.layout.activity_game2);
            w = (int)((float)h / aspect);
            FrameLayout frameLayout = findViewById(R.id.gameFrameLayout);
            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
            params.width = w;
        }

        // The possibly narrowed width and the unchanged height go to setScreenSize before the game
        // is constructed below.
        int[] newSize = { w, h };
        app.setScreenSize(newSize);

        handler = new Handler();

        final int difficultyLevel = getIntent().getIntExtra("difficulty_level", 1);
        final int colorForPieces = getIntent().getIntExtra("color_for_pieces", 0);
        game = new GameController(this, difficultyLevel, colorForPieces);
    }

    @Override
    public void onBackPressed() {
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
        if (game.view.glView != null)
            game.view.glView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (game.view.glView != null)
            game.view.glView.onResume();
    }
}
