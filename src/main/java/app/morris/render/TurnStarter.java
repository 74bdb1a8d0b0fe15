package app.morris.render;

/**
 * Runnable to begin a player's turn, requesting move or position selection.
 */
public class TurnStarter implements Runnable {

    /** Session to update. */
    private final GameSession session;

    /**
     * Constructs the turn starter.
     *
     * @param session GameSession to update.
     */
    public TurnStarter(GameSession session) {
        this.session = session;
    }

    /**
     * Initiates the next player's move.
     */
    @Override
    public void run() {
        // Clear the "move in progress" flag
        session.moveInProgress = false;

        if (session.algorithm.getMode() == 2) {

            if (session.algorithm.getIndex() == 1) {
                // Movement: no piece selected yet
                session.pendingFrom = -1;

                if (session.algorithm.getStartTime() == 0L) {

                    // Get all of our piece positions to highlight
                    session.initialPieces = session.algorithm.getIndices();
                    session.view.highlightPoints(session.initialPieces);

                } else {
                    session.candidatePieces = session.algorithm.getIndicesAt(-1);
                    session.view.setAwaitingInput(true);
                }

            } else {
                // Placement: getting the reachable positions
                session.reachablePieces = session.algorithm.getGroup(1);

                GameScreen screen = session.view;
                screen.surfaceView.queueEvent(new ResetTask(screen));
            }

        } else {
            // Otherwise waiting for the next message
            session.readyForInput = true;
        }
    }
}
