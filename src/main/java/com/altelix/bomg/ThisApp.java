package com.altelix.bomg;

import android.app.Application;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.game.BtConnection;

/**
 * The application object every screen reaches through getApplicationContext(). It holds the sizes
 * the screens share: the display size, which the game screens narrow to their frame, the game
 * list's area, and the Bluetooth links the lobby hands on to the game screens.
 */
public class ThisApp extends Application {

    /** {width, height} in pixels; filled from the display at start, before any screen reads it. */
    public int[] screenSize;

    /** {width, height} of the game list's area, set by GameActivity3 before its renderer reads it. */
    public int[] gameAreaSize;

    /** The host's links to its clients, in the order they joined; the lobby fills it. */
    public List<BtConnection> connections = new ArrayList<BtConnection>();

    /** The client's link to its host; the lobby sets it. */
    public BtConnection connection;

    /** Guards connections and their teardown, which the screens' threads share. */
    public final Object connectionLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenSize = new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    public void setScreenSize(int[] size) {
        screenSize = size;
    }

    public void setGameAreaSize(int[] size) {
        gameAreaSize = size;
    }
}
