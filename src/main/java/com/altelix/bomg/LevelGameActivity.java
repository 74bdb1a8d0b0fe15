/*
 * Runs a board game hosted by BoardHost in a full-screen Activity, with the same two-layout sizing
 * as the other game screens but a 1.3 height-to-width threshold and a level read from the Intent
 * (default 3). BACK first closes any open overlay through the host's renderer; otherwise two
 * presses within two seconds call ExitHelper.exitApp. Pause and resume go to the renderer's
 * surface when it exists.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.game.board.anim.BoardController;
import app.game.board.anim.BoardHost;
import app.game.board.anim.PostRedrawTask;

public class LevelGameActivity extends Activity {
    public boolean exitPending = false;
    public Handler handler;

    public BoardHost game;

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

        // With 1.3, a 1200x1600 screen keeps the plain layout (1600 >= 1560), while 1440x1600
        // fails (1600 < 1872) and gets a frame 1600/1.3 = 1230 wide.
        float aspect = 1.3f;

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

        int[] newSize = { w, h };
        app.setScreenSize(newSize);

        handler = new Handler();

        final int lvl = getIntent().getIntExtra("difficultyLevel", 3);
        game = new BoardHost(this, lvl);
    }

    @Override
    public void onBackPressed() {
        // An open overlay is closed first; only then does BACK lead to exit
        BoardController renderer = game.renderer;
        // The flag is read before it is cleared, so handled records whether an overlay was open
        // when BACK arrived; the redraw task is queued on the surface only after the state change.
        boolean handled = renderer.state.overlayShown;
        if (handled) {
            renderer.showOverlay(false);
            renderer.state.overlayShown = false;
            renderer.surface.queueEvent(new PostRedrawTask(renderer));
        }
        if (handled) {
            return;
        }

        if (exitPending) {
            ExitHelper.exitApp();
        } else {
            exitPending = true;
            Toast.makeText(this, "Click BACK again to exit!", Toast.LENGTH_SHORT).show();
            // The Handler was created on the UI thread in onCreate, so this reset runs there 2000
            // ms later; a second press inside that window exits.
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
        if (game.renderer.surface != null)
            game.renderer.surface.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (game.renderer.surface != null)
            game.renderer.surface.onResume();
    }
}
