package app.morris.render;

/**
 * Stamps removeStartTime with the current time and sets removing.
 */
public class StartTimerTask implements Runnable {

    public final BoardView host;

    public StartTimerTask(BoardView host) {
        this.host = host;
    }

    @Override
    public void run() {
        // The time is stamped first so it is already set when removing turns true.
        host.rend.removeStartTime = System.currentTimeMillis();
        host.rend.removing = true;
    }
}
