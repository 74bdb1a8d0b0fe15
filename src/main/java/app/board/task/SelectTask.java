/*
 * Turns a tap on cellIndex into a two-step move over GameState. In phase 5 a tap on a valid source
 * stores pendingIndex and asks the engine for its targets; a lone target 0 is applied at once,
 * otherwise phase 6 highlights the targets. In phase 6 a tap on a target applies the move, and any
 * other tap returns to phase 5. An applied move is emitted as command 9 and then animated.
 */
package app.board.task;

/**
 * Обрабатывает нажатие на ячейку: в фазе 7 выбирается исходная ячейка,
 * в фазе 8 — целевая, после чего ход применяется.
 */
public class SelectTask implements Runnable {
    public final GameState state;
    public final int cellIndex;

    public SelectTask(GameState state, int cellIndex) {
        this.state = state;
        this.cellIndex = cellIndex;
    }

    /** Выполняет команду в зависимости от текущей фазы. */
    @Override
    public void run() {
        if (state.busy) {
            return;
        }
        // Phase 5 chooses the source cell. A tap outside the candidates only marks the animator
        // finished.
        if (state.state == 5) {
            if (state.validMoves.contains(cellIndex)) {
                state.pendingIndex = cellIndex;
                state.animator.showMoves(null);
                // After showMoves(null) hides the sources, the collected moves are expanded for
                // the dice and passed to cellsFor to get this source's targets.
                int[] board = state.collectMoves();
                int[] expanded = state.rules.engine.computeMoves(state.dice[0],
                        state.dice[1],
                        board);
                state.selectedMoves = state.rules.engine.cellsFor(
                        cellIndex,
                        expanded,
                        state.candidates,
                        board);
                // A target set holding only 0 skips phase 6.
                if (state.selectedMoves.size() == 1
                        && state.selectedMoves.contains(0)) {
                    int[] updated = state.rules.engine.applyMove(
                            state.pendingIndex,
                            0,
                            state.candidates,
                            state.collectMoves());
                    // The animation starts at history size minus this total; with 5 entries and a
                    // total of 3 it begins at index 2.
                    int total = state.rules.countMatches(state.moveHistory,
                            updated);
                    state.emit(new Command(9, null, updated));
                    AnimationHost animator = state.animator;
                    animator.gameView.queueEvent(new AnimationHost.ShowMovesTask(animator,
                            state.moveHistory,
                            state.moveHistory.size() - total));
                } else {
                    // Phase 6 is set before the highlight is queued, so the next tap is taken as a
                    // target.
                    state.state = 6;
                    AnimationHost animator = state.animator;
                    animator.gameView.queueEvent(new SelectionUpdateTask(animator,
                            state.pendingIndex,
                            state.selectedMoves));
                }
            } else {
                state.animator.ready = true;
            }
        } else if (state.state == 6) {
            AnimationHost animator = state.animator;
            // Every phase-6 tap first queues a clear with index -1 and no set, which applies the
            // selection but skips the unlock and ready steps.
            animator.gameView.queueEvent(new SelectionUpdateTask(animator, -1, null));
            if (state.selectedMoves.contains(cellIndex)) {
                state.animator.showMoves(null);
                int[] updated = state.rules.engine.applyMove(
                        state.pendingIndex,
                        cellIndex,
                        state.candidates,
                        state.collectMoves());
                int total = state.rules.countMatches(state.moveHistory,
                        updated);
                state.emit(new Command(9, null, updated));
                AnimationHost current = state.animator;
                current.gameView.queueEvent(new AnimationHost.ShowMovesTask(current,
                        state.moveHistory,
                        state.moveHistory.size() - total));
            } else {
                // A tap off the targets drops the source and shows the valid sources again.
                state.state = 5;
                state.animator.showMoves(state.validMoves);
            }
        } else {
            state.animator.ready = true;
        }
    }
}
