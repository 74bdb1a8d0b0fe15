/*
 * Decides after an opponent step whether another step may follow; the board is unlocked either
 * way, and the final flag passed to showOpponentResult is true only when no step follows.
 */
package app.board.task;

public class StepTask implements Runnable {

    public final GameState state;
    public final int index;

    public StepTask(GameState state, int index) {
        this.state = state;
        this.index = index;
    }

    /**
     * E.g. index 2, multiplier 3, positions[1] 5, boardSize 12: 2 * 3 + 5 = 11 is below 12, so if
     * index is also below the move count, state becomes 4; countMoves gets the dice only when
     * needsFlip is set, else null.
     */
    @Override public void run() {
        // Continue only while the next step stays on the board and moves remain
        if (index * state.multiplier + state.positions[1] < state.boardSize &&
                index < state.rules.countMoves(state.moveHistory, state.needsFlip ? state.dice : null)) {
            state.host.board.locked = false;
            state.state = 4;
            state.host.showOpponentResult(true, state.playerNames[1], false);
        } else {
            state.host.board.locked = false;
            state.host.showOpponentResult(true, state.playerNames[1], true);
        }
    }
}
