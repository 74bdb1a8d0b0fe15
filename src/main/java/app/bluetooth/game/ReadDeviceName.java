package app.bluetooth.game;

import android.bluetooth.BluetoothDevice;

/**
 * Reads device name from client device when connected to server so it can be added to the player list
 */
public class ReadDeviceName implements Runnable {

    public final BluetoothGame.AcceptThread owner;
    public final BtConnection connection;

    public ReadDeviceName(BluetoothGame.AcceptThread parent, BtConnection conn) {
        owner = parent;
        connection = conn;
    }

    @Override
    public void run() {
        try {
            String res = (String) connection.input.readObject();
            connection.name = res;

            // Add the connected device to the player list on the render thread
            GameActivity g = owner.game.gameActivity;
            BluetoothDevice d = connection.socket.getRemoteDevice();
            String s = res;
            g.inputEnabled = false;
            g.surfaceView.queueEvent(new AddPlayerEntry(g, d, s));
        } catch (Exception e) {
            owner.disconnect(connection.socket);
        }
    }
}
