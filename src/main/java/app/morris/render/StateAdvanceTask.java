/*
 * Advances a GameSession after a state change. It does nothing mid-move. While a player is awaited
 * it either loads reachablePieces or queues StartTimeTask. In CPU mode it checks getSize(), then
 * isVisible(), then whether the computer should move, and only then resets the turn. Outside CPU
 * mode it just sets readyForInput.
 */
package app.morris.render;

public class StateAdvanceTask implements Runnable {

    public final GameSession owner;

    public StateAdvanceTask(GameSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.moveInProgress) {
            return;
        }

        if (owner.awaitingPlayer) {
            if (owner.algorithm.getIndex() == 2) {
                // These indices feed the single-index branch of CellTapTask.
                owner.reachablePieces = owner.algorithm.getGroup(1);
                owner.view.setAwaitingInput(true);
            } else {
                owner.view.surfaceView.queueEvent(new StartTimeTask(owner.view));
            }
            return;
        }

        if (owner.cpuMode) {
            // Checked before isVisible(): a size of 1 shows result 2, and any other nonzero size,
            // for example 3, shows result 1.
            if (owner.algorithm.getSize() != 0) {
                if (owner.algorithm.getSize() == 1) {
                    owner.view.showResult(true, 2);
                } else {
                    owner.view.showResult(true, 1);
                }
                return;
            }
            if (owner.algorithm.isVisible()) {
                if (owner.algorithm.getEndTime() >= 3) {
                    owner.view.showResult(false, 6);
                } else {
                    owner.view.showResult(false, 5);
                }
                return;
            }

            // Index 2 hands the turn to the computer, so the turn reset below is skipped.
            if (owner.algorithm.getIndex() == 2) {
                owner.requestComputerMove();
                return;
            }

            owner.gameEnded = false;
            owner.moveHistory.clear();
            owner.awaitingPlayer = true;
            owner.pendingFrom = -1;
            // As in IdleAdvanceTask, a start time of 0 selects the two-tap path and any other
            // value the single-tap path.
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
