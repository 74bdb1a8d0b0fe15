/*
 * Hosts a two-device match over a Bluetooth connection, in one of two roles chosen by the
 * isThisTheGroupOwner extra: the owner builds a Session with board settings, the other side a
 * GameSession. Only the object for the chosen role is created, so every lifecycle method branches
 * on isGroupOwner and touches only that object. onPause and onResume switch that role's active
 * flag around its GL view. onDestroy closes that role's connection streams, socket and handler
 * loopers while holding the application's connection lock.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.bluetooth.game.BtConnection;
import app.morris.render.GameSession;
import app.morris.render.Session;

import java.util.List;

public class GroupOwnerActivity extends Activity {
    /**
     * Set only when isGroupOwner is false; null for the owner.
     */
    public GameSession clientGame;
    /**
     * Set only when isGroupOwner is true; null for the client.
     */
    public Session multiplayerGame;
    public boolean isGroupOwner;

    public Handler handler;
    public boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        ThisApp app= (ThisApp) getApplicationContext();
        int[] dims = app.screenSize;
        // dims[0] is compared with dims[1]. When dims[1] is below 1.5 times dims[0], dims[0] is
        // cut to dims[1]/1.5 and becomes the frame width. For {1998, 1080}, 1080 < 2997, so the
        // width becomes (int)(1080/1.5) = 720 and {720, 1080} is stored. Running the same check
        // again gives 1080 >= 1080 and keeps activity_game, so the stored size stays stable in
        // this example.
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
        isGroupOwner = intent.getBooleanExtra("isThisTheGroupOwner", false);
        if (isGroupOwner) {
    
            // When the extras are absent, board_type defaults to true and the piece color to 1.
            boolean boardType = intent.getBooleanExtra("board_type", true);
            int colorForPieces = intent.getIntExtra("color_for_pieces", 1);
            multiplayerGame = new Session(this, boardType, colorForPieces);
            
        } else {
            
            clientGame = new GameSession(this);
            
        }
    }
    
    @Override
    public void onDestroy() {
        if (isGroupOwner) {
            // The session is marked not alive before its connection is torn down.
            multiplayerGame.alive = false;
            ThisApp app = (ThisApp) multiplayerGame.activity.getApplicationContext();
            List<BtConnection> connectionList = app.connections;
            // All closing happens while holding connectionLock, so code that synchronizes on the
            // same lock never sees a half-closed connection. Each close has its own try, so a
            // failure on one stream does not skip the socket or the loopers.
            synchronized (app.connectionLock) {
                    if (multiplayerGame.connection.output != null) {
                        try {
                            multiplayerGame.connection.output.close();
                        } catch (Exception e) {
                        }
                    }
                    if (multiplayerGame.connection.input != null) {
                        try {
                            multiplayerGame.connection.input.close();
                        } catch (Exception e) {
                        }
                    }
                    if (multiplayerGame.connection.socket != null) {
                        try {
                            multiplayerGame.connection.socket.close();
                        } catch (Exception e) {
                        }
                    }
                    if (multiplayerGame.connection.readHandler != null) {
                        try {
                            // Looper.quit ends the message loops behind the read and write
                            // handlers and drops any messages still queued.
                            multiplayerGame.connection.readHandler.getLooper().quit();
                        } catch (Exception e) {
                        }
                    }
                    if (multiplayerGame.connection.writeHandler != null) {
                        try {
                            multiplayerGame.connection.writeHandler.getLooper().quit();
                        } catch (Exception e) {
                        }
                    }
                    BtConnection connection = multiplayerGame.connection;
                    // The closed connection is removed from app.connections while still inside the
                    // lock.
                    connectionList.remove(connection);
                }
            // The session's own handler loop is quit after the lock is released.
            multiplayerGame.handler.getLooper().quit();
        } else {
            // The client branch clears connected and then closes clientGame.connection's streams,
            // socket and loopers the same way, under the same lock.
            clientGame.connected = false;
            ThisApp app = (ThisApp) clientGame.activity.getApplicationContext();
            synchronized (app.connectionLock) {
                    if (clientGame.connection.output != null) {
                        try {
                            clientGame.connection.output.close();
                        } catch (Exception e) {
                        }
                    }
                    if (clientGame.connection.input != null) {
                        try {
                            clientGame.connection.input.close();
                        } catch (Exception e) {
                        }
                    }
                    if (clientGame.connection.socket != null) {
                        try {
                            clientGame.connection.socket.close();
                        } catch (Exception e) {
                        }
                    }
                    if (clientGame.connection.readHandler != null) {
                        try {
                            clientGame.connection.readHandler.getLooper().quit();
                        } catch (Exception e) {
                        }
                    }
                    if (clientGame.connection.writeHandler != null) {
                        try {
                            clientGame.connection.writeHandler.getLooper().quit();
                        } catch (Exception e) {
                        }
                    }
                }
            clientGame.handler.getLooper().quit();
        }
    
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // A second BACK within 2000 ms exits; otherwise the delayed task clears the flag again.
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
        if (isGroupOwner) {
            // gameActive is cleared before the GL view pauses and set only after it resumes, so it
            // is false whenever the view is paused.
            multiplayerGame.view.gameActive = false;
            if (multiplayerGame.view.glView != null) {
                multiplayerGame.view.glView.onPause();
            }
        } else {
            // The client uses its view's connected flag the same way, with the same ordering
            // around surfaceView.
            clientGame.view.connected = false;
            if (clientGame.view.surfaceView != null) {
                clientGame.view.surfaceView.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isGroupOwner) {
            if (multiplayerGame.view.glView != null) {
                multiplayerGame.view.glView.onResume();
            }
            multiplayerGame.view.gameActive = true;
        } else {
            if (clientGame.view.surfaceView != null) {
                clientGame.view.surfaceView.onResume();
            }
            clientGame.view.connected = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
