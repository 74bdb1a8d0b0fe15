/*
 * Resets connection state: hosting and ready are turned off, the discovered list is emptied, the
 * chosen entry is cleared, and input is re-enabled.
 */
package app.bluetooth.game;

/**
 * Clears the discovered device list and the connection state
 */
public class ResetConnection implements Runnable {
    public final GameActivity host;
    public final boolean force;

    public ResetConnection(GameActivity p, boolean f) {
        host=p; force=f;
    }

    @Override
    public void run() {
        GameActivity.GameState s = host.state;
        s.hosting = false;
        s.searching = true;
        s.ready = false;
        s.discovered.clear();

        // A forced reset keeps the chosen entry as lastEntry and stops searching. Otherwise
        // searching resumes and the chosen entry's sprite is removed.
        if (force) {
            s.lastEntry = s.chosenEntry;
            s.searching = false;
        } else if (s.chosenEntry != null)
            s.removeSprite(s.chosenEntry.sprite);

        s.chosenEntry = null;
        s.host.inputEnabled = true;
    }
}
