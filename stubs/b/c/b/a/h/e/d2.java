package b.c.b.a.h.e;

import android.app.Activity;

import b.c.b.c.c;

/**
 * Stand-in for the consent SDK's update request. There is no consent server: the request always
 * answers that no consent form is needed, through the success listener.
 */
public class d2 implements Runnable {

    public final Runnable onSuccess;

    public d2(a2 updater, Activity activity, c parameters, Runnable onSuccess, Object onFailure) {
        this.onSuccess = onSuccess;
    }

    @Override
    public void run() {
        onSuccess.run();
    }
}
