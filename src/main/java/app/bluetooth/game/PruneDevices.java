/*
 * Brings the discovered list in line with a fresh list of Bluetooth devices while a search is
 * running. Entries whose name matches no device are dropped along with their sprites. Unmatched
 * devices are then added, up to five entries in total, if DeviceNameFilter accepts their names.
 * All matching is done by name.
 */
package app.bluetooth.game;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes devices from the discovered list that are no longer found, and adds newly found
 * devices with a valid name
 */
public class PruneDevices implements Runnable {
    public final GameActivity host;
    /**
     * Raw list; each element is cast to BluetoothDevice where it is read.
     */
    public final List devices;
    public PruneDevices(GameActivity h, List devs) {
        host = h; devices = devs;
    }

    @Override
    public void run() {

        if (!host.state.searching)
            return;

        // Create a list of entries to remove, if no longer discovered
        ArrayList<GameActivity.GameState.DeviceEntry> remove = new ArrayList<GameActivity.GameState.DeviceEntry>();
        boolean shouldRemove;
        for (int j=0; j < host.state.discovered.size(); j++) {
            shouldRemove=true;
            for (BluetoothDevice d : (List<BluetoothDevice>) devices)
                if (host.state.discovered.get(j).name.equals(d.getName())) {
                    shouldRemove = false;
                    break;
                }
            if (shouldRemove)
                remove.add(host.state.discovered.get(j));
        }

        for (GameActivity.GameState.DeviceEntry e : remove) {
            host.state.removeSprite(e.sprite);
            host.state.discovered.remove(e);
        }

        boolean notInList;
        String deviceName;
        // The loop stops once the list reaches five entries or searching is turned off. For
        // example, with three entries kept, at most two new devices are added.
        for (int j=0; host.state.searching && j < devices.size() && host.state.discovered.size() < 5;
             j++) {
            notInList = true;
            for (int k=0; k < host.state.discovered.size(); k++) {
                if (host.state.discovered.get(k).name
                        .equals(((BluetoothDevice) devices.get(j)).getName())) {
                    notInList = false;
                    break;
                }
            }

            if (notInList) {
                deviceName = ((BluetoothDevice) devices.get(j)).getName();
                // Names rejected by the filter are skipped and do not count toward the limit of
                // five.
                if (DeviceNameFilter.isValid(deviceName))
                    host.state.addDiscovered((BluetoothDevice) devices.get(j),
                            deviceName);
            }
        }

    }
}
