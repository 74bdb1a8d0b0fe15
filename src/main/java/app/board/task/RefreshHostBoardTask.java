/*
 * Clears the host's ready flag and board message, then either activates the offer with input
 * waiting and ready raised, when preRoll is set, or calls refresh(false, true).
 */
package app.board.task;

public class RefreshHostBoardTask implements Runnable {
    public final GameHost gameHost;

    public RefreshHostBoardTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        // reset flag
        gameHost.ready = false;
        gameHost.board.showMessage(false, null, false);

        if (gameHost.board.preRoll) {
            // start shift animation
            gameHost.board.offerState.active = true;
            gameHost.inputState.waiting = true;
            gameHost.ready = true;
        } else {
            gameHost.refresh(false, true);
        }
    }
}
