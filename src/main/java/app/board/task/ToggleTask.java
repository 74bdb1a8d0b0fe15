/*
 * Runs one of two branches chosen by enabled, each opening by emitting a type-8 Command whose
 * single value is 1 or 0. The enabled branch clears done, sets state 7, shows the last move and
 * advances positions[0]. The disabled branch locks the board, picks the state from the offer, roll
 * and animation flags, may post a finished turn, and sets done last.
 */
package app.board.task;

import app.dice.game.turn.GameController;

public class ToggleTask implements Runnable {

    public final GameState owner;
    public final boolean enabled;

    public ToggleTask(GameState owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override public void run() {
        if (enabled) {
            owner.done = false;

            // Type 8 is not 1, so Command stores {1} in extraValues and leaves names null.
            owner.emit(new Command(8, null,
                    new int[] {1}));

            owner.state = 7;
            // showMove receives positions before the advance below, so it sees them unchanged.
            owner.host.showMove(true, true, owner.playerNames[1],
                    owner.lastRoll, owner.multiplier, owner.positions);

            // The edge check reads positions[1] before positions[0] is advanced below.
            if (owner.positions[1] == owner.boardSize - 1)
                owner.reachedEnd = true;

            // E.g. lastRoll 2 and multiplier 3 move positions[0] forward by 6.
            owner.positions[0] += owner.lastRoll * owner.multiplier;
        } else {
            // Same Command shape with value 0, so extraValues holds {0}.
            owner.emit(new Command(8, null,
                    new int[] {0}));

            owner.host.board.locked = true;
            // The overlay check overrides the touch enable just set. Phases: overlay 1, menu 3,
            // paused 8, else 7.
            if (owner.host.board.offerState.active) {
                owner.host.board.locked = false;
                owner.host.ready = true;
                owner.state = 1;
            } else if (owner.host.board.rollState.active) {
                owner.state = 3;
            } else if (owner.host.board.animating) {
                owner.state = 8;
            } else {
                owner.state = 7;
            }

            // The finished turn is posted before done is set, so done is still in its earlier
            // state when the post is made.
            if (owner.restartRequested)
                GameController.postFinishTurn(owner);

            owner.done = true;
        }
    }
}
