package com.altelix.bomg;

import android.os.Process;

/**
 * The second BACK within two seconds on a game screen leaves the app.
 */
public class ExitHelper {

    public static void exitApp() {
        Process.killProcess(Process.myPid());
    }
}
