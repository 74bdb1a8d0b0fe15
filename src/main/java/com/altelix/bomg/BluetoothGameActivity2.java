package com.altelix.bomg;

import android.app.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.bluetooth.game.BluetoothGame;
import app.bluetooth.game.BtConnection;
import app.board.task.GameState;
import app.board.task.ModeController;
import app.dice.game.turn.GamePresenter;

/**
 * Backgammon over Bluetooth: the group owner's match (ModeController) or the client's (GameState),
 * chosen by an intent extra. The group owner plays the settings saved by the backgammon settings
 * screen.
 */
public class BluetoothGameActivity2 extends Activity {
    public ModeController game;
    public BtConnection connection;
    public boolean isGroupOwner;

    public Handler handler;
    public boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frame as in ComputerGameActivity: long/short ratio clamped to 1.35..1.85.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int ySz = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
        int xSz = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels);
        if (ySz < xSz * 1.35f) {
            setContentView(R.layout.activity_game3);
            xSz = (int) (ySz / 1.35f);
            ((FrameLayout) findViewById(R.id.gameFrameLayout)).getLayoutParams().height = xSz;
        } else if (ySz > xSz * 1.85f) {
            setContentView(R.layout.activity_game2);
            ySz = (int) (xSz * 1.85f);
            ((FrameLayout) findViewById(R.id.gameFrameLayout)).getLayoutParams().width = ySz;
        } else {
            setContentView(R.layout.activity_game);
        }
        ThisApp app = (ThisApp) getApplicationContext();
        app.setScreenSize(new int[]{ySz, xSz});

        handler = new Handler();

        // Stored as the index of the value in each row, as GameFourActivity saves them.
        SharedPreferences sharedPref = getSharedPreferences(GameFourActivity.PREFS, Context.MODE_PRIVATE);
        int[] choice = new int[GameFourActivity.KEYS.length];
        int[] defaults = {1, 1, 1, 0, 0};
        for (int i = 0; i < choice.length; i++)
            choice[i] = sharedPref.getInt(GameFourActivity.PREFS + "_" + GameFourActivity.KEYS[i], defaults[i]);

        isGroupOwner = getIntent().getBooleanExtra("isThisTheGroupOwner", false);
        synchronized (app.connectionLock) {
            connection = isGroupOwner ? app.connections.get(0) : app.connection;
        }
        if (isGroupOwner)
            game = new ModeController(this, connection, 2 * choice[1] + 1, choice[2] == 1, choice[3] + 1, choice[4] + 1);
        else
            game = new GameState(this, connection, choice[4] + 1);
    }

    @Override
    public void onBackPressed() {
        // BACK closes the topmost overlay as in ComputerGameActivity, with the role's own tasks;
        // otherwise the 2-press exit.
        GamePresenter presenter = game.presenter;
        Runnable close = presenter.closeTask();
        if (close != null) {
            presenter.surfaceView.queueEvent(close);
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
    public void onPause() {
        game.presenter.surfaceView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        game.presenter.surfaceView.onResume();
    }

    @Override
    public void onDestroy() {
        // The match stops first, then the link is closed and handed back under connectionLock.
        game.alive = false;
        ThisApp app = (ThisApp) getApplicationContext();
        synchronized (app.connectionLock) {
            BluetoothGame.close(connection);
            app.connections.remove(connection);
            if (app.connection == connection)
                app.connection = null;
        }
        game.handler.getLooper().quit();
        super.onDestroy();
    }
}
