package com.altelix.bomg;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The command-line start of the app under Robolectric: mvn -q test-compile exec:exec */
public class RunApp {
    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        Result result = core.run(LauncherRun.class);
        // Robolectric's main thread is not a daemon: without exit the JVM would stay up.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
