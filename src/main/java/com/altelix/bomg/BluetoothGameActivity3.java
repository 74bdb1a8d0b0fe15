package com.altelix.bomg;

import a.b.c.h;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.bluetooth.game.BtConnection;
import app.games.core.modes.play.bluetooth.ClientGame;
import app.games.core.modes.play.bluetooth.ClientRenderer;
import app.games.core.modes.play.bluetooth.ClientStopTask;
import app.games.core.modes.play.bluetooth.GameRenderer;
import app.games.core.modes.play.bluetooth.GameStopTask;
import app.games.core.modes.play.bluetooth.GameView;

import java.util.List;

/**
 * Hosts a Bluetooth game either as the group owner, which runs GameView, or as a client, which
 * runs ClientGame. Only one of serverGame and clientGame is set, and every lifecycle method picks
 * between them by isGroupOwner.
 */
public class BluetoothGameActivity3 extends h {
    /**
     * Set by a first BACK press and cleared 2000 ms later. A second press inside that window exits
     * the app.
     */
    public boolean exitPending = false;
    public Handler handler;

    public boolean isGroupOwner;

    public ClientGame clientGame;
    public GameView serverGame;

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
        // The possibly narrowed width is stored back, so later readers of app.screenSize get the
        // frame size instead of the display size.
        app.setScreenSize(newSize);

        handler = new Handler();

        // A missing extra yields false, so the activity then runs as a client.
        isGroupOwner = getIntent().getBooleanExtra("isThisTheGroupOwner", false);
        if (isGroupOwner) {
            serverGame = new GameView(this);
        } else {
            clientGame = new ClientGame(this);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // An open overlay is closed first; only then does BACK lead to exit
        if (isGroupOwner) {
            GameRenderer renderer = serverGame.renderer;
            handled = renderer.state.overlayShown;
            if (handled) {
                renderer.showOverlay(false);
                renderer.state.overlayShown = false;
                // The stop task goes through the surface's event queue instead of running here.
                renderer.surface.queueEvent(new GameStopTask(renderer));
            }
        } else {
            ClientRenderer renderer = clientGame.renderer;
            handled = renderer.state.overlayShown;
            if (handled) {
                renderer.showOverlay(false);
                renderer.state.overlayShown = false;
                renderer.surface.queueEvent(new ClientStopTask(renderer));
            }
        }

        if (handled) {
            return;
        }

        if (exitPending) {
            ExitHelper.exitApp();
        } else {
            exitPending = true;
            Toast.makeText(this, "Click BACK again to exit!", Toast.LENGTH_SHORT).show();
            // This Handler was made in onCreate on the main thread, so the reset runs on the same
            // thread that reads the flag.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onDestroy() {
        if (isGroupOwner) {
            GameView game = serverGame;
            game.running = false;
            ThisApp app = ((ThisApp) game.activity.getApplicationContext());
            List<BtConnection> btConnections = app.connections;
            // Connections are torn down under app.lock, taking the last one each time until the
            // list is empty. Each close sits in its own try, so one failure never skips the rest.
            synchronized (app.lock) {
                while (!btConnections.isEmpty()) {
                    BtConnection btConnection = btConnections.get(btConnections.size() - 1);
                    if (btConnection.output != null) {
                        try {
                            btConnection.output.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (btConnection.input != null) {
                        try {
                            btConnection.input.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (btConnection.socket != null) {
                        try {
                            btConnection.socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (btConnection.readHandler != null) {
                        try {
                            btConnection.readHandler.getLooper().quit();
                        } catch (Exception ignored) {
                        }
                    }
                    if (btConnection.writeHandler != null) {
                        try {
                            btConnection.writeHandler.getLooper().quit();
                        } catch (Exception ignored) {
                        }
                    }
                    // One entry is always removed per pass, so the loop ends even when every close
                    // throws.
                    btConnections.remove(btConnection);
                }
            }
            game.workHandler.getLooper().quit();
        } else {
            ClientGame game = clientGame;
            game.running = false;
            ThisApp app = ((ThisApp) game.activity.getApplicationContext());
            // The client closes its single connection under the same lock, with the same per-step
            // try blocks.
            synchronized (app.lock) {
                if (game.connection.output != null) {
                    try {
                        game.connection.output.close();
                    } catch (Exception ignored) {
                    }
                }
                if (game.connection.input != null) {
                    try {
                        game.connection.input.close();
                    } catch (Exception ignored) {
                    }
                }
                if (game.connection.socket != null) {
                    try {
                        game.connection.socket.close();
                    } catch (Exception ignored) {
                    }
                }
                if (game.connection.readHandler != null) {
                    try {
                        game.connection.readHandler.getLooper().quit();
                    } catch (Exception ignored) {
                    }
                }
                if (game.connection.writeHandler != null) {
                    try {
                        game.connection.writeHandler.getLooper().quit();
                    } catch (Exception ignored) {
                    }
                }
            }
            game.handler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (isGroupOwner) {
            GameRenderer renderer = serverGame.renderer;
            // resumed goes false before the surface pauses, and true only after it resumes, so it
            // is never true while the surface is paused. The surface may be null, so it is checked
            // first.
            renderer.resumed = false;
            if (renderer.surface != null)
                renderer.surface.onPause();
        } else {
            ClientRenderer renderer = clientGame.renderer;
            renderer.resumed = false;
            if (renderer.surface != null)
                renderer.surface.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isGroupOwner) {
            GameRenderer renderer = serverGame.renderer;
            if (renderer.surface != null)
                renderer.surface.onResume();
            renderer.resumed = true;
        } else {
            ClientRenderer renderer = clientGame.renderer;
            if (renderer.surface != null)
                renderer.surface.onResume();
            renderer.resumed = true;
        }
    }
}
