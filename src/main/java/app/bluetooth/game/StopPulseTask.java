/*
 * Once the adapter is no longer connectable and discoverable, ends hosting and restores the host
 * icon to full opacity, undoing the 0.4 alpha set by BeginHostSetup.
 */
package app.bluetooth.game;

import android.bluetooth.BluetoothAdapter;

// Resets the host indicator once the adapter is no longer discoverable
public class StopPulseTask implements Runnable {
    public final BluetoothGame game;
    public StopPulseTask(BluetoothGame parent) { game = parent; }

    @Override
    public void run() {
        if (game.adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            GameActivity.GameState s = game.gameActivity.state;
            if (s.hosting) {
                s.hosting = false;
                s.hostIcon.color[3] = 1.0f;
            }
        }
    }
}
