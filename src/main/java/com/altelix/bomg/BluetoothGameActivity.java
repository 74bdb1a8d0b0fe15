/*
 * Hosts a chess game played over Bluetooth in one of two roles, chosen by the isThisTheGroupOwner
 * extra. The group owner builds a NetworkGameController with a piece color from the intent; the
 * other side builds a GameController. Only the controller for the chosen role exists, so every
 * lifecycle method branches on isGroupOwner before touching it. onCreate fits the play area to a
 * height of at least 1.5 times its width and stores that size in ThisApp. onPause and onResume
 * toggle the renderer's gameActive flag around its GLSurfaceView. onDestroy shuts the connection
 * under the app-wide connectionLock and stops the controller's handler thread.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.bluetooth.BluetoothSocket;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.chess.render.BoardView;
import app.chess.render.GameController;
import app.chess.render.GameSurfaceController;
import app.chess.render.NetworkGameController;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BluetoothGameActivity extends Activity {

    public GameController gameController;
    public NetworkGameController networkController;

    /**
     * Read once in onCreate and not changed after. It decides which of networkController and
     * gameController is built; the other one stays null.
     */
    public boolean isGroupOwner;

    public Handler handler;

    /**
     * Set by the first back press and cleared by handler 2000 ms later.
     */
    public boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThisApp app = (ThisApp)getApplicationContext();

        int screenWidth = app.screenSize[0];
        int screenHeight = app.screenSize[1];

        // Check the ratio between the screen width and height:
        if(screenHeight < screenWidth * 1.5f){
            setContentView(R.layout.activity_game2);

            // Find the layout:
            FrameLayout gameLayout = findViewById(R.id.gameFrameLayout);

            // For example, a 1200x1600 screen passes the test (1600 < 1800), so the width becomes
            // (int)(1600 / 1.5) = 1066 and the frame layout is narrowed to it.
            screenWidth = (int)(screenHeight / 1.5f);

            // Set the screen size manually:
            ViewGroup.LayoutParams layoutParams = gameLayout.getLayoutParams();
            layoutParams.width = screenWidth;
        } else { // Keep the default width (and height)
            setContentView(R.layout.activity_game);
        }

        // Set the screen size manually if it has been changed:
        app.setScreenSize(new int[]{screenWidth, screenHeight});

        handler = new Handler();

        // Initialize the controller.
        isGroupOwner = getIntent().getBooleanExtra("isThisTheGroupOwner", false);
        if (isGroupOwner) {
            // The piece color defaults to 0 when the extra is missing, and only the group owner
            // reads it.
            int color = getIntent().getIntExtra("color_for_pieces", 0);
            networkController = new NetworkGameController(this, color);
        } else {
            gameController = new GameController(this);
        }
    }

    /**
     * Both roles are torn down with the same steps. They differ only in whether the connection is
     * reached through session or through connection.
     */
    @Override
    public void onDestroy(){
        if(isGroupOwner){
            // The controller's activity's application context is cast to ThisApp to reach
            // connectionLock. While this block holds it, any other block synchronized on that
            // object waits until the whole teardown is done.
            NetworkGameController controller = networkController;
            controller.active = false;
            // Close the connection's streams and socket and stop its threads.
            synchronized (((ThisApp) controller.activity.getApplicationContext()).connectionLock) {
                // Each close has its own try, so a failure in one does not skip the others. The
                // output stream is closed first, then the input stream, then the socket.
                ObjectOutputStream outputStream = controller.session.output;
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {}
                }
                ObjectInputStream inputStream = controller.session.input;
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {}
                }
                BluetoothSocket socket = controller.session.socket;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {}
                }
                // Quitting each handler's Looper ends the loop of the thread that serves it, and
                // any messages still pending there are dropped.
                Handler primaryHandler = controller.session.readHandler;
                if (primaryHandler != null) {
                    try {
                        primaryHandler.getLooper().quit();
                    } catch (Exception ignored) {}
                }
                Handler secondaryHandler = controller.session.writeHandler;
                if (secondaryHandler != null) {
                    try {
                        secondaryHandler.getLooper().quit();
                    } catch (Exception ignored) {}
                }
            }
            // The controller's own handler looper is quit after the lock is released; this is the
            // last teardown step before super.onDestroy.
            controller.handler.getLooper().quit();
        } else{
            // Same teardown as the group-owner branch, reached through controller.connection
            // instead of session.
            GameController controller = gameController;
            controller.active = false;
            // Close the connection's streams and socket and stop its threads.
            synchronized (((ThisApp) controller.activity.getApplicationContext()).connectionLock) {
                ObjectOutputStream outputStream = controller.connection.output;
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {}
                }
                ObjectInputStream inputStream = controller.connection.input;
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {}
                }
                BluetoothSocket socket = controller.connection.socket;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {}
                }
                Handler primaryHandler = controller.connection.readHandler;
                if (primaryHandler != null) {
                    try {
                        primaryHandler.getLooper().quit();
                    } catch (Exception ignored) {}
                }
                Handler secondaryHandler = controller.connection.writeHandler;
                if (secondaryHandler != null) {
                    try {
                        secondaryHandler.getLooper().quit();
                    } catch (Exception ignored) {}
                }
            }
            controller.handler.getLooper().quit();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // A second press within 2000 ms calls ExitHelper.exitApp(); the first only shows a toast.
        if(exitPending){
            ExitHelper.exitApp();
        } else{
            exitPending = true;

            Toast.makeText(BluetoothGameActivity.this, "Click BACK again to exit!", Toast.LENGTH_SHORT).show();

            // handler was created in onCreate on the main thread, so this reset runs on the same
            // thread that reads exitPending.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
        }
    }

    @Override
    public void onPause() {
        if(isGroupOwner){
            GameSurfaceController view = networkController.view;
            // gameActive is cleared before the GL view pauses, and onResume sets it only after the
            // view resumes, so the flag is true only while the surface runs.
            view.gameActive = false;
            GLSurfaceView surfaceView = view.glView;
            if (surfaceView != null) {
                surfaceView.onPause();
            }
        } else{
            // The two renderer types name their GL view differently: glView on
            // GameSurfaceController and surface on BoardView.
            BoardView renderer = gameController.renderer;
            renderer.gameActive = false;
            GLSurfaceView surfaceView = renderer.surface;
            if (surfaceView != null) {
                surfaceView.onPause();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isGroupOwner){
            GameSurfaceController view = networkController.view;
            GLSurfaceView surfaceView = view.glView;
            if (surfaceView != null) {
                surfaceView.onResume();
            }
            view.gameActive = true;
        } else{
            BoardView renderer = gameController.renderer;
            GLSurfaceView surfaceView = renderer.surface;
            if (surfaceView != null) {
                surfaceView.onResume();
            }
            renderer.gameActive = true;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
