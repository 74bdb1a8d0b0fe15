/*
 * Ends a step by clearing ready and the highlight; in replay it advances the match by the board's
 * pending steps, otherwise it picks the next match state and sets ready and changed.
 */
package app.board.task;

public class FinishTask implements Runnable {

    public final GameHost owner;

    public FinishTask(GameHost gh1) {
        owner = gh1;
    }

    @Override public void run() {
        owner.ready = false;

        owner.board.setHighlight(false, null,
                false);

        // The replay branch never sets ready back to true or marks the match changed, so both are
        // left to advanceBy.
        if (owner.replaying) {
            owner.match.advanceBy(owner.board.pendingSteps);
        } else {
            if (owner.board.offerState.active) {
                owner.inputState.waiting = true;

                // The banner check comes first, so a shown banner gives state 2 even for a
                // continued match; without a banner, state is 1 when continued and 4 otherwise.
                if (owner.board.banner != null) {
                    owner.match.state = 2;
                } else {
                    if (owner.match.continued) {
                        owner.match.state = 1;
                    } else {
                        owner.match.state = 4;
                    }
                }
            } else {
                owner.board.showMoves(owner.match.validMoves);
                owner.match.state = 5;
            }

            owner.ready = true;
            owner.match.changed = true;
        }
    }
}
