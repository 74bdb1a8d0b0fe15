/*
 * Writes the local player name as one serialized object on the connection and flushes it.
 * ReadDeviceName on the host reads it back as a String. Write errors are swallowed.
 */
package app.bluetooth.game;

import java.io.ObjectOutputStream;

/**
 * Sends this device's player name to the host
 */
public class SendGameChoice implements Runnable {

    public final BluetoothGame.ConnectThread owner;
    public final BtConnection connection;

    public SendGameChoice(BluetoothGame.ConnectThread parent, BtConnection conn) { owner = parent; connection = conn; }

    @Override
    public void run() {
        try {
            ObjectOutputStream o = connection.output;
            o.writeObject(owner.game.playerName);
            o.flush();
        } catch (Exception e) {
        }
    }
}
