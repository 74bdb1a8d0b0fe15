/*
 * Forwards the enabled flag, message and force flag, fixed when the task is built, to the board's
 * showMessage in one call each time the task runs.
 */
package app.board.task;

public class NotifySelectionTask implements Runnable {
    public final GameHost gameHost;
    public final boolean enabled;
    public final String message;
    public final boolean force;

    public NotifySelectionTask(GameHost gameHost, boolean enabled, String message, boolean force) {
        this.gameHost = gameHost;
        this.enabled = enabled;
        this.message = message;
        this.force = force;
    }

    @Override
    public void run() {
        gameHost.board.showMessage(enabled, message, force);
    }
}
