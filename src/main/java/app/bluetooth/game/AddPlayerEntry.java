/*
 * Runnable that turns a connected device into a player entry on the host's list, drawing its name
 * as a text sprite at the first free slot. Adding a player switches the state from searching to
 * hosting, clears the ready flag, and gives input back to the host activity.
 */
package app.bluetooth.game;

import android.bluetooth.BluetoothDevice;

import gl.Sprite;

/**
 * Adds a connected device to the player list
 */
public class AddPlayerEntry implements Runnable {
    public final GameActivity host;
    public final BluetoothDevice device;
    public final String name;
    public AddPlayerEntry(GameActivity h, BluetoothDevice d, String n) {
        host = h; device = d; name = n;
    }

    @Override
    public void run() {
        GameActivity.GameState s = host.state;
        BluetoothDevice d = device;
        String n = name;

        // Accepting a player puts the state into hosting mode and ends searching. The ready flag
        // is cleared because the player set has changed.
        s.hosting = true;
        s.searching = false;
        s.ready = false;
        // Determine the sprite slot to use for new entry
        int spriteToUse = -1;
        boolean inUse;
        for (int j = 0; j < 3; j++) {
            inUse = false;
            for (GameActivity.GameState.DeviceEntry e : s.players) {
                if (e.slot==j) {
                    inUse=true;
                    break;
                }
            }
            if (!inUse) {
                spriteToUse = j;
                break;
            }
        }

        float[] pos = s.slotPositions[spriteToUse];
        Sprite txt = s.createText(n, s.textSize, s.textColor, s.textStyle);
        GameActivity.GameState.DeviceEntry addEntry = s.new DeviceEntry(txt, pos, new float[]{1, 1});
        addEntry.color = new float[]{1, 1, 1, 1};
        // The slot is stored on the entry so the next slot search sees it as taken.
        addEntry.slot = spriteToUse;
        addEntry.device = d;
        addEntry.name = n;

        s.players.add(addEntry);
        s.listState.changed = true;

        // With maxPlayers of 4, hosting stops when the third player entry is added.
        if (s.players.size() == s.host.maxPlayers-1) {
            // Stop hosting once the player list is full
            s.hosting = false;
        }
        s.host.inputEnabled = true;
    }
}
