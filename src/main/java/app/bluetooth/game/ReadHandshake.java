/*
 * Blocks while reading one object from the host connection. If it is the start string, the client
 * launches the game; a different string is ignored and the task ends. Any read or cast failure
 * disconnects.
 */
package app.bluetooth.game;

/**
 * Waits for the start message from the host, then starts the game
 */
public class ReadHandshake implements Runnable {

    public final BluetoothGame.ConnectThread owner;
    public final BtConnection connection;

    public ReadHandshake(BluetoothGame.ConnectThread parent, BtConnection conn) {
        owner = parent;
        connection = conn;
    }

    @Override
    public void run() {
        try {
            if (((String) connection.input.readObject())
                    .equals("Start_The_Game_OMG_Bluetooth"))
                owner.game.launchGame(false);
        } catch (Exception e) {
            owner.disconnect(false);
        }
    }
}
