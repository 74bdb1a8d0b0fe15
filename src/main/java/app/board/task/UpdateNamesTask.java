package app.board.task;

/**
 * Shows the names and scores on the GL thread, as they were when queued.
 */
public class UpdateNamesTask implements Runnable {

    public final GameHost host;
    public final String[] names;
    public final int[] scores;

    public UpdateNamesTask(GameHost host, String[] names, int[] scores) {
        this.host = host;
        this.names = names;
        this.scores = scores;
    }

    @Override
    public void run() {
        host.board.names = names;
        host.board.scores = scores;
        host.board.scoresChanged = true;
    }
}
