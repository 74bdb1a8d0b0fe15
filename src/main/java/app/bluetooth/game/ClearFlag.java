/*
 * Runnable that clears the waiting flag on the activity's Bluetooth game object.
 */
package app.bluetooth.game;

public class ClearFlag implements Runnable {
    public final GameActivity host;
    public ClearFlag(GameActivity h) { host = h; }

    @Override
    public void run() {
        host.bluetoothGame.waiting = false;
    }
}
