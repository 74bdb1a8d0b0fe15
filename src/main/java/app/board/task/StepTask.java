package app.board.task;

public class StepTask implements Runnable {

    public final GameState state;
    public final int index;

    public StepTask(GameState h1, int i) {
        state = h1;
        index = i;
    }

    @Override public void run() {
        // Continue only while the next step stays on the board and moves remain
        if (index * state.step + state.offset[0] < state.boardSize &&
                index < state.rules.countMoves(state.pending, state.useCursor ? state.cursor : null)) {
            // Both branches disable touch; only the final finishStep flag differs.
            state.host.view.touchEnabled = false;
            state.phase = 6;
            state.host.finishStep(true, state.current[0], false);
        } else {
            state.host.view.touchEnabled = false;
            // Reached when the step would leave the board or no moves remain.
            state.host.finishStep(true, state.current[0], true);
        }
    }
}
