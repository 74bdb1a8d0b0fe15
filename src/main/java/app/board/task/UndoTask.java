package app.board.task;

import app.render.ColorPalette;

/**
 * Очищает список ходов и либо анимирует сдвиг, либо возвращается в фазу 2.
 */
public class UndoTask implements Runnable {

    public final GameState state;

    public UndoTask(GameState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // Command 11 is emitted and moves are cleared before the engine is checked.
        state.emit(new Command(11, null, null));
        state.pending = false;
        state.animator.board.lineColors.value = ColorPalette.DEFAULT;
        state.moves.clear();
        if (state.rules.engine.isChanged()) {
            state.done = false;
            // The turn is the negated engine delta, so scores[1] moves by turn * step. With delta
            // 1 and step 2 it drops by 2.
            int turn = -state.rules.engine.delta();
            state.animator.animateMove(
                    true,
                    true,
                    state.names[0],
                    turn,
                    state.step,
                    state.scores);
            // edgeReached is tested on scores[0] before scores[1] changes.
            if (state.scores[0] == state.size - 1) {
                state.edgeReached = true;
            }
            state.scores[1] = state.scores[1] + turn * state.step;
        } else {
            state.animator.board.idle = true;
            state.phase = 2;
            if (state.restartRequested) {
                // Pending work is cancelled before the state is saved.
                GameState.cancelPending(state);
                GameState.saveState(state);
            }
        }
    }
}
