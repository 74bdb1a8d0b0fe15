package app.board.task;

import app.render.ColorPalette;

/**
 * Готовит выбор ячейки по первому ходу из списка или завершает обработку.
 */
public class ResultTask implements Runnable {

    public final GameState state;

    public ResultTask(GameState state) {
        this.state = state;
    }

    @Override
    public void run() {
        if (state.cancelled) {
            return;
        }
        // Only the first entry of moves is read, so moves must hold at least one entry here.
        if (state.moves.get(0)[0] == 2) {
            state.animator.board.fillColors.value = ColorPalette.HIGHLIGHT;
            int[] seed = GameState.boardArray(state);
            // When the board array is as long as the first row of board, the timer starts and
            // phase 7 is not entered.
            if (seed.length == state.board.get(0).length) {
                AnimationHost animator = state.animator;
                animator.view.queueEvent(new TimestampTask(animator));
            } else {
                // Phase 7 is set before the candidates are computed and shown, because SelectTask
                // reads them in that phase.
                state.phase = 7;
                int[] expanded = state.rules.engine.expand(
                        state.cursor[0],
                        state.cursor[1],
                        seed);
                state.candidates = state.rules.engine.candidatesFor(
                        state.board,
                        expanded,
                        seed);
                state.animator.showCandidates(state.candidates);
            }
        } else {
            // Any other first move ends processing, restarting first if a restart was requested.
            if (state.restartRequested) {
                state.restart();
            }
            state.done = true;
        }
    }
}
