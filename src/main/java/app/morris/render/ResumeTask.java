package app.morris.render;

/**
 * Gives the turn to the local player in mode 1 and accepts messages again.
 */
public class ResumeTask implements Runnable {

    /**
     * Game session.
     */
    public final Session session;

    /**
     * Stores the game session.
     *
     * @param session game session
     */
    public ResumeTask(Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.mode == 1) {
            session.running = true;
            session.pendingMoves = session.strategy.getIndicesAt(-1);
            session.view.setSelectionPending(true);
        }
        session.ready = true;
    }

}
