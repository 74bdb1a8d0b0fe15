package app.game.board.anim;

/**
 * Runs on the host's handler: the next round, or the result once the game is over.
 */
public class HostUpdateTask implements Runnable {
    public final BoardHost host;

    public HostUpdateTask(BoardHost host_) {
        host = host_;
    }

    @Override
    public void run() {
        host.nextRound();
    }
}
