/*
 * Handles a tap on board point index for a GameSession. Taps are dropped while a move is running.
 * When algorithm.getIndex() is 1, a positive getStartTime() accepts a single tap from
 * candidatePieces; otherwise a first tap on one of initialPieces is stored in pendingFrom and a
 * second tap on a candidate completes the move. Any other index checks the tap against
 * reachablePieces. An accepted tap clears the awaiting-input flag, calls the algorithm, sends a
 * Message, records the move and updates the view; a rejected tap sets the flag again.
 */
package app.morris.render;

public class CellTapTask implements Runnable {

    public final GameSession owner;
    public final int index;

    public CellTapTask(GameSession owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        if (owner.moveInProgress) {
            return;
        }

        if (owner.algorithm.getIndex() == 1) {
            if (owner.algorithm.getStartTime() > 0) {
                if (!owner.candidatePieces.contains(index)) {
                    owner.view.setAwaitingInput(true);
                    return;
                }
                owner.view.setAwaitingInput(false);
                // The source entry is -1 here, so a tap on point 5 gives the pair {-1, 5}.
                int[] action = new int[]{-1, index};
                owner.algorithm.isValidMove(action);
                // Message type 2 carries the two-entry action; type 3 further down carries a
                // single index in its last argument instead.
                owner.sendPacket(new Message(2, null, null, action, -1));
                owner.recordMove(2, 1, -1, index);
                owner.view.selectPieces(true, action);
                return;
            }
            if (owner.pendingFrom == -1) {
                if (!owner.initialPieces.contains(index)) {
                    owner.view.setAwaitingInput(true);
                    return;
                }
                // pendingFrom keeps the chosen source between taps, and candidatePieces is
                // recomputed for it before CandidateTask is queued on the surface view.
                owner.pendingFrom = index;
                owner.candidatePieces = owner.algorithm.getIndicesAt(index);
                owner.view.surfaceView.queueEvent(new CandidateTask(owner.view, index, owner.candidatePieces));
                return;
            }
            if (owner.candidatePieces.contains(index)) {
                owner.view.setAwaitingInput(false);
                int[] action = new int[]{owner.pendingFrom, index};
                // Reset before sending, so the next tap starts a new selection.
                owner.pendingFrom = -1;
                owner.algorithm.isValidMove(action);
                owner.sendPacket(new Message(2, null, null, action, -1));
                owner.recordMove(2, 1, action[0], action[1]);
                owner.view.selectPieces(true, action);
                return;
            }
            // A tap outside the candidates cancels the selection and only re-highlights
            // initialPieces; even a tap on another initial piece needs a further tap to select it.
            owner.pendingFrom = -1;
            owner.view.highlightPoints(owner.initialPieces);
        } else {
            if (owner.reachablePieces.contains(index)) {
                owner.view.setAwaitingInput(false);
                owner.algorithm.isLocked(index);
                owner.sendPacket(new Message(3, null, null, null, index));
                owner.recordMove(2, 2, index, -1);
                owner.view.selectMove(false, index);
            } else {
                owner.view.setAwaitingInput(true);
            }
        }
    }
}
