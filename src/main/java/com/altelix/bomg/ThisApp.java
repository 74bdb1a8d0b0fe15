package com.altelix.bomg;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * The application object every screen reaches through getApplicationContext(). It holds the sizes
 * the screens share: the display size, which the game screens narrow to their frame, and the game
 * list's area.
 */
public class ThisApp extends Application {

    /** {width, height} in pixels; filled from the display at start, before any screen reads it. */
    public int[] screenSize;

    /** {width, height} of the game list's area, set by GameActivity3 before its renderer reads it. */
    public int[] gameAreaSize;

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
