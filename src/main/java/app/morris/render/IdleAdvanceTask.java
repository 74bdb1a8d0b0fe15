/*
 * Advances a GameSession when idle. It does nothing mid-move and queues StartTimeTask while a
 * player is awaited. In CPU mode it shows a result when the algorithm reports one, and otherwise
 * resets the turn and prepares the player's selectable points. Outside CPU mode it only sets
 * readyForInput.
 */
package app.morris.render;

public class IdleAdvanceTask implements Runnable {

    public final GameSession owner;

    public IdleAdvanceTask(GameSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.moveInProgress) {
            return;
        }

        if (owner.awaitingPlayer) {
            owner.view.surfaceView.queueEvent(new StartTimeTask(owner.view));
            return;
        }

        if (owner.cpuMode) {
            if (owner.algorithm.isVisible()) {
                // An end value of 3 or more gives result 6, so 3 shows 6 and 2 shows 5.
                if (owner.algorithm.getEndTime() >= 3) {
                    owner.view.showResult(false, 6);
                } else {
                    owner.view.showResult(false, 5);
                }
                return;
            }
            owner.gameEnded = false;
            owner.moveHistory.clear();
            owner.awaitingPlayer = true;
            // pendingFrom of -1 makes the next CellTapTask tap count as picking a source.
            owner.pendingFrom = -1;
            // A start time of 0 highlights initialPieces for the two-tap path; any other value
            // fills candidatePieces for the single-tap path.
            if (owner.algorithm.getStartTime() == 0) {
                owner.initialPieces = owner.algorithm.getIndices();
                owner.view.highlightPoints(owner.initialPieces);
            } else {
                owner.candidatePieces = owner.algorithm.getIndicesAt(-1);
                owner.view.setAwaitingInput(true);
            }
        } else {
            owner.readyForInput = true;
        }
    }
}
