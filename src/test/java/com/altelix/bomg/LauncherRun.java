/*
 * Starts the app's launcher activity under Robolectric and prints what its first frame shows. The
 * launch intent comes from the package manager, so the activity the manifest marks as the launcher
 * is the one built. The cast to GameActivity3 then requires that activity to be of that class.
 * After one driven frame, each entry of the renderer's button list is printed as a game name,
 * followed by whether the menu button exists.
 */
package com.altelix.bomg;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Not a *Test, so surefire skips it: RunApp starts the launcher through it and prints the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class LauncherRun {

    @Test
    public void startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[run] application " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        System.out.println("[run] showing " + activity.getClass().getSimpleName());
        GameActivity3 list = (GameActivity3) activity;
        // The button list and menu button are read only after this frame.
        ShadowInstantGLSurfaceView.drive(list.glView, 1);
        // Slots print from 1, so button index 0 appears as "button 1".
        for (int slot = 0; slot < list.renderer.buttonIndices.size(); slot++)
            System.out.println("[run] button " + (slot + 1) + ": " + GameActivity3.getGameName(list.renderer.buttonIndices.get(slot)));
        System.out.println("[run] menu button " + (list.renderer.menuButton != null ? "shown" : "missing"));
    }
}
