/*
 * Runs a card game over Bluetooth connections, acting either as the group owner, which builds a
 * GameEngine from the launching Intent, or as a client, which builds a GameController.
 * isGroupOwner is set once in onCreate and every later lifecycle method branches on it, so only
 * the object created for that role is touched. BACK closes an open overlay on the role's renderer
 * before the two-press exit applies. onDestroy closes streams and sockets and quits loopers under
 * the app-wide connectionLock, while pause and resume toggle the renderer's substitutionEnabled or
 * autoPlaying flag around its glView.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.bluetooth.game.BtConnection;
import app.game.ui.GameController;
import app.game.ui.GameEngine;

import java.util.List;

public class SpadesGameActivity extends Activity {
    public boolean exitPending = false;
    public Handler handler;

    public boolean isGroupOwner;

    public GameController clientGame;
    public GameEngine serverGame;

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

        // Same test as the other game screens: a 1080x1920 screen keeps activity_game (1920 >=
        // 1404), while a 1600x1600 one switches to activity_game2 with a 1230-wide frame.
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

        // A missing extra means client, since false is the default; only an Intent that sets it
        // true creates the GameEngine, and the field for the other role stays null.
        isGroupOwner = getIntent().getBooleanExtra("isThisTheGroupOwner", false);
        if (isGroupOwner) {
            serverGame = new GameEngine(this, getIntent());
        } else {
            clientGame = new GameController(this);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // An open overlay is closed first; only then does BACK lead to exit
        if (isGroupOwner) {
            // On the owner the overlay flag is touchController.exitPending, a separate field from
            // this activity's own exitPending.
            app.game.ui.GameBoardView renderer = serverGame.presenter;
            handled = renderer.touchController.exitPending;
            if (handled) {
                renderer.setInteractive(false);
                renderer.touchController.exitPending = false;
                // ResetTask3 is queued on glView only after interaction is switched off and the
                // flag is cleared.
                renderer.glView.queueEvent(new app.game.ui.ResetTask3(renderer));
            }
        } else {
            // The client side uses touchHandler.quitting as the same kind of overlay flag and
            // queues ReloadBoardTask instead.
            app.game.ui.TableView renderer = clientGame.tableView;
            handled = renderer.touchHandler.quitting;
            if (handled) {
                renderer.setInteractive(false);
                renderer.touchHandler.quitting = false;
                renderer.glView.queueEvent(new app.game.ui.ReloadBoardTask(renderer));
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
            GameEngine game = serverGame;
            // connected is cleared before the lock is taken and any connection is closed.
            game.connected = false;
            ThisApp app = ((ThisApp) game.activity.getApplicationContext());
            List<BtConnection> btConnections = app.connections;
            // Connections are torn down under app.connectionLock, taking the last one each time until the
            // list is empty. Each close sits in its own try, so one failure never skips the rest.
            synchronized (app.connectionLock) {
                while (!btConnections.isEmpty()) {
                    // Each pass handles the current last element and then removes it, so the list
                    // shrinks by one per pass; streams close before the socket, and the read and
                    // write handler loopers quit after it.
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
                    btConnections.remove(btConnection);
                }
            }
            // The engine's own handler looper is quit outside the lock, after every connection has
            // been removed.
            game.handler.getLooper().quit();
        } else {
            GameController game = clientGame;
            // The client owns a single connection, so there is no list to drain; game.connection
            // itself is dereferenced without a null check and must be set by now.
            game.running = false;
            ThisApp app = ((ThisApp) game.activity.getApplicationContext());
            // Same lock as the owner branch, with the same close order: output, input, socket,
            // then the read and write loopers.
            synchronized (app.connectionLock) {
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
        // super.onDestroy runs last, after either role has released its connections and loopers.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (isGroupOwner) {
            app.game.ui.GameBoardView renderer = serverGame.presenter;
            // The flag is cleared before glView pauses, and onResume restores it only after glView
            // resumes, so it stays off while rendering is paused.
            renderer.substitutionEnabled = false;
            if (renderer.glView != null)
                renderer.glView.onPause();
        } else {
            app.game.ui.TableView renderer = clientGame.tableView;
            // Client counterpart: autoPlaying is switched off before the pause and set back only
            // after glView resumes.
            renderer.autoPlaying = false;
            if (renderer.glView != null)
                renderer.glView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isGroupOwner) {
            app.game.ui.GameBoardView renderer = serverGame.presenter;
            if (renderer.glView != null)
                renderer.glView.onResume();
            renderer.substitutionEnabled = true;
        } else {
            app.game.ui.TableView renderer = clientGame.tableView;
            if (renderer.glView != null)
                renderer.glView.onResume();
            renderer.autoPlaying = true;
        }
    }
}
