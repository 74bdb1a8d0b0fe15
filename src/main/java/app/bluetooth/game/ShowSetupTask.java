package app.bluetooth.game;

/**
 * Returns the lobby to its start layout after the search had to stop, and lets the player choose
 * again. UI thread.
 */
public class ShowSetupTask implements Runnable {
    public final GameActivity host;

    public ShowSetupTask(GameActivity h) { host = h; }

    @Override
    public void run() {
        host.surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                host.state.resetLayout();
                host.inputEnabled = true;
            }
        });
    }
}
