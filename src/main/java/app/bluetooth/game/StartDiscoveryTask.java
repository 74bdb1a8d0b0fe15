/*
 * Runs one discovery step for BluetoothGame while the activity is searching. It can first stop the
 * search when location is off on API 29 and later. Otherwise, unless discovery is paused, it
 * either hands off to the setup screen or starts adapter discovery.
 */
package app.bluetooth.game;

import android.os.Build;

/**
 * Starts Bluetooth discovery while searching, optionally checking location services first
 */
public class StartDiscoveryTask implements Runnable {
    public final BluetoothGame game;
    public final boolean checkLocation;
    public final boolean showSetup;
    public StartDiscoveryTask(BluetoothGame parent, boolean checkForLocation, boolean startSetup) {
        game = parent;
        checkLocation = checkForLocation;
        showSetup = startSetup;
    }

    @Override
    public void run() {

        if (checkLocation) {
            // Only an active search is stopped here; with location on, or below API 29, control
            // falls through.
            if (game.gameActivity.state.searching && Build.VERSION.SDK_INT >= 29 && !game.locationManager.isLocationEnabled()) {
                game.gameActivity.stopSearch();
                return;
            }
        }

        if (!game.discoveryPaused && game.gameActivity.state.searching) {
            if (showSetup) {
                // When showing setup, the search is stopped and ShowSetupTask is posted to the
                // handler instead of starting discovery.
                game.gameActivity.stopSearch();
                game.gameActivity.handler.post(new ShowSetupTask(game.gameActivity));
            } else
                game.adapter.startDiscovery();
        }
    }
}
