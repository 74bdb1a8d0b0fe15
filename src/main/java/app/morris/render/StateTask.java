/*
 * Decides what follows a board update unless the session is stopped: a running turn queues a
 * StartTimerTask, and a CPU game either shows the result or hands the turn back with a fresh
 * selection. Otherwise the session just accepts the next message.
 */
package app.morris.render;

/**
 * Synchronizes UI state with internal game state.
 */
public class StateTask implements Runnable {

    /**
     * Game session.
     */
    public final Session session;

    /**
     * Stores the game session.
     *
     * @param session game session
     */
    public StateTask(Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.stopped) {
            return;
        }
        if (session.running) {
            session.view.glView.queueEvent(
                    new StartTimerTask(session.view)
            );
            return;
        }
        if (session.waiting) {
            // A visible game state ends the game; an end time of 3 or more shows result code 6,
            // and anything less shows code 5, as Session does for message type 5.
            if (session.strategy.isVisible()) {
                if (session.strategy.getEndTime() >= 3) {
                    session.view.showResult(false, 6);
                }
                else {
                    session.view.showResult(false, 5);
                }
                return;
            }
            // Clearing the action log and the undo flag starts the new turn without stale entries.
            session.undone = false;
            session.actions.clear();
            session.running = true;
            session.selected = -1;
            if (session.strategy.getStartTime() == 0) {
                session.candidates = session.strategy.getIndices();
                session.view.highlightTargets(session.candidates);
                return;
            }
            session.pendingMoves = session.strategy.getIndicesAt(-1);
            session.view.setSelectionPending(true);
        }
        else {
            session.ready = true;
        }
    }

}
