package app.ads;

import android.app.Activity;

/**
 * Stand-in for the ads wrapper: there is no ad service here, so no ad is ever loaded and show does
 * nothing. Callers go on with their flow either way.
 */
public class AdManager {

    public AdManager(Activity activity, String adUnitId) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(boolean rewarded) {
    }
}
