/*
 * Clears the stopped flag and resumes the turn: outside strategy mode 2 it only accepts messages
 * again. In mode 2, index 1 opens target highlighting or selection; otherwise group 1 is loaded
 * into history and a ResetBoardTask is queued.
 */
package app.morris.render;

/**
 * Clears the stop flag and continues the turn flow.
 */
public class RestartTask implements Runnable {

    /**
     * Game session.
     */
    public final Session session;

    /**
     * Stores the game session.
     *
     * @param session game session
     */
    public RestartTask(Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.stopped = false;
        if (session.strategy.getMode() != 2) {
            session.ready = true;
            return;
        }
        if (session.strategy.getIndex() == 1) {
            session.selected = -1;
            // A start time of 0 highlights the candidate targets at once; any other value loads
            // the pending moves and flags selection as pending.
            if (session.strategy.getStartTime() == 0) {
                session.candidates = session.strategy.getIndices();
                session.view.highlightTargets(session.candidates);
            }
            else {
                session.pendingMoves = session.strategy.getIndicesAt(-1);
                session.view.setSelectionPending(true);
            }
        }
        else {
            session.history = session.strategy.getGroup(1);
            session.view.glView.queueEvent(
                    new ResetBoardTask(session.view)
            );
        }
    }

}
