/*
 * Runnable that appends a found Bluetooth device to the shared discovered list in the activity's
 * state. It does nothing unless a search is running, the list holds fewer than five entries, and
 * no entry already has the device's name.
 */
package app.bluetooth.game;

import android.bluetooth.BluetoothDevice;

/**
 * Adds a discovered device to the list unless it is already there
 */
public class AddDiscoveredDevice implements Runnable {
    public final GameActivity host;
    public final BluetoothDevice device;
    public final String name;

    public AddDiscoveredDevice(GameActivity h, BluetoothDevice d, String n) {
        host = h; device = d; name = n;
    }

    @Override
    public void run() {
        GameActivity.GameState s = host.state;
        if (!s.searching)
            return;

        if (s.discovered.size() >= 5)
            return;

        // Duplicates are found by comparing the device's current name with each entry's stored
        // name, not by device identity.
        for (int j=0; j < host.state.discovered.size(); j++) {
            if (device.getName().equals(host.state.discovered.get(j).name)) {
                return;
            }
        }

        host.state.addDiscovered(device, name);
    }
}
