/*
 * Closes the host's board, then sets inputState.waiting so the host waits for input again.
 */
package app.board.task;

public class HideBoardTask implements Runnable {
    public final GameHost gameHost;

    public HideBoardTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        gameHost.board.close();
        gameHost.inputState.waiting = true;
    }
}
