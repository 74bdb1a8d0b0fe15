/*
 * Writes the fixed start string that ReadHandshake compares against, then flushes. Both sides must
 * use exactly the same text. Write failures are ignored.
 */
package app.bluetooth.game;

import java.io.ObjectOutputStream;

// Sends the start message over the connection
public class SendStartMessage implements Runnable {
    public final BtConnection connection;
    public SendStartMessage(BluetoothGame parent, BtConnection conn) { connection = conn; }

    @Override
    public void run() {
        try {
            ObjectOutputStream o = connection.output;
            o.writeObject("Start_The_Game_OMG_Bluetooth");
            o.flush();
        } catch (Exception ignored) {}
    }
}
