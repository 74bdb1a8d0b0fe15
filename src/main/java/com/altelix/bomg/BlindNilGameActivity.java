/*
 * Hosts the card game screen. onCreate fits the play area to a height of at least 1.3 times its
 * width and stores the fitted size in ThisApp. It then reads the rule values from intent extras
 * and builds a GameController from them. A back press first closes an open popup on the
 * controller's BoardView; otherwise it follows a press-twice-to-exit rule timed by handler. Pause
 * and resume are passed on to the board's GLSurfaceView, which relies on gameController having
 * been built in onCreate.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.game.controller.BoardView;
import app.game.controller.GameController;
import app.game.controller.PostFrameRunnable;

public class BlindNilGameActivity extends Activity {

    public GameController gameController;

    public Handler handler;
    /**
     * True only during the 2000 ms after a first back press; a second press inside that window
     * exits.
     */
    public boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThisApp app = (ThisApp)getApplicationContext();

        // screenSize is read as {width, height}, and the same order is written back after any
        // narrowing, so later readers get the fitted width.
        int screenWidth = app.screenSize[0];
        int screenHeight = app.screenSize[1];

        // Check the ratio between the screen width and height:
        if(screenHeight < screenWidth * 1.3f){
            setContentView(R.layout.activity_game2);

            // Find the layout:
            FrameLayout gameLayout = findViewById(R.id.gameFrameLayout);

            // The width is narrowed so the height is exactly 1.3 times it. For example, a
            // 1600x2000 screen passes the test (2000 < 2080) and gets width (int)(2000 / 1.3) =
            // 1538, while the height is kept.
            screenWidth = (int)(screenHeight / 1.3f);

            // Set the screen size manually:
            ViewGroup.LayoutParams layoutParams = gameLayout.getLayoutParams();
            // Only the frame layout's width is set here, so the game area shrinks horizontally to
            // the fitted width.
            layoutParams.width = screenWidth;
        } else { // Keep the default width (and height)
            setContentView(R.layout.activity_game);
        }

        // Set the screen size manually if it has been changed:
        app.setScreenSize(new int[]{screenWidth, screenHeight});

        // Created on the main thread, so the delayed reset posted in onBackPressed also runs
        // there, where the flag is read.
        handler = new Handler();

        // Initialize the controller.
        int difficultyLevel = getIntent().getIntExtra("difficultyLevel", 3);

        // Each rule value falls back to its default when the extra is missing, such as 500 and
        // -200 for the win and lose thresholds.
        int thresholdForGameOverWin = getIntent().getIntExtra("thresholdForGameOverWin", 500);
        int thresholdForGameOverLose = getIntent().getIntExtra("thresholdForGameOverLose", -200);

        int pointDifferenceToBeAbleToBlindNil = getIntent().getIntExtra("pointDifferenceToBeAbleToBlindNil", 100);

        int numberOfCardsToBePassed = getIntent().getIntExtra("numberOfCardsToBePassed", 1);

        int bonusForBlindNil = getIntent().getIntExtra("bonusForBlindNil", 200);

        // The controller takes the activity first and then the six ints in this exact order;
        // swapping two of them would still compile, so the order has to be kept by hand.
        gameController = new GameController(this, difficultyLevel, thresholdForGameOverWin, thresholdForGameOverLose,
                pointDifferenceToBeAbleToBlindNil, numberOfCardsToBePassed, bonusForBlindNil);
    }

    @Override
    public void onBackPressed(){
        boolean canExit = true;

        // A shown popup is closed first instead of exiting.
        BoardView boardView = gameController.renderer;
        // While the touch handler is locked, the press is used up closing that popup. Interaction
        // is turned off, the lock is cleared, and a PostFrameRunnable is queued onto the GL
        // thread.
        if (boardView.touchHandler.locked) {
            boardView.setInteractive(false);
            boardView.touchHandler.locked = false;
            boardView.glView.queueEvent(new PostFrameRunnable(boardView));
            canExit = false;
        }

        if(canExit){
            // Two presses within 2000 ms exit via ExitHelper.exitApp(); the handler clears the flag afterwards.
            if(exitPending){
                ExitHelper.exitApp();
            } else{
                exitPending = true;

                Toast.makeText(BlindNilGameActivity.this, "Click BACK again to exit!", Toast.LENGTH_SHORT).show();

                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                exitPending = false;
                            }
                        }, 2000);
            }
        }
    }

    @Override
    public void onPause() {
        // glView may be null, so it is checked before the pause is passed on; the same check
        // guards onResume.
        GLSurfaceView glView = gameController.renderer.glView;
        if (glView != null) {
            glView.onPause();
        }

        // The GL view is paused before super.onPause, and in onResume it is resumed only after
        // super.onResume, the reverse order.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        GLSurfaceView glView = gameController.renderer.glView;
        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
