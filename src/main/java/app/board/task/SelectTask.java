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
        // A cancelled state ignores the tap completely, so no phase, selection or highlight
        // changes.
        if (state.cancelled) {
            return;
        }
        // Phase 7 chooses the source cell. A tap outside the candidates only marks the animator
        // finished.
        if (state.phase == 7) {
            if (state.candidates.contains(cellIndex)) {
                state.selectedCell = cellIndex;
                // Candidate highlights are cleared before the reachable set for the chosen cell is
                // computed.
                state.animator.showCandidates(null);
                int[] board = GameState.boardArray(state);
                int[] expanded = state.rules.engine.expand(state.cursor[0],
                        state.cursor[1],
                        board);
                state.reachable = state.rules.engine.cellsFor(
                        cellIndex,
                        expanded,
                        state.board,
                        board);
                // When target 0 is the only reachable cell, the move is applied at once and phase
                // 8 is skipped.
                if (state.reachable.size() == 1
                        && state.reachable.contains(0)) {
                    int[] updated = state.rules.engine.applyMove(
                            state.selectedCell,
                            0,
                            state.board,
                            GameState.boardArray(state));
                    // The count passed on is moves.size() minus the matches in the updated board,
                    // e.g. 5 moves with 2 matches gives 3.
                    int total = state.rules.countMatches(state.moves,
                            updated);
                    state.emit(new Command(9, null, updated));
                    AnimationHost animator = state.animator;
                    animator.view.queueEvent(new AnimationHost.ShowMovesTask(animator,
                            state.moves,
                            state.moves.size() - total));
                } else {
                    state.phase = 8;
                    AnimationHost animator = state.animator;
                    animator.view.queueEvent(new SelectionUpdateTask(animator,
                            state.selectedCell,
                            state.reachable));
                }
            } else {
                state.animator.finished = true;
            }
        } else if (state.phase == 8) {
            AnimationHost animator = state.animator;
            // The selection highlight is cleared on every phase-8 tap, whether or not the tap hits
            // a reachable cell.
            animator.view.queueEvent(new SelectionUpdateTask(animator, -1, null));
            if (state.reachable.contains(cellIndex)) {
                state.animator.showCandidates(null);
                int[] updated = state.rules.engine.applyMove(
                        state.selectedCell,
                        cellIndex,
                        state.board,
                        GameState.boardArray(state));
                int total = state.rules.countMatches(state.moves,
                        updated);
                state.emit(new Command(9, null, updated));
                AnimationHost current = state.animator;
                current.view.queueEvent(new AnimationHost.ShowMovesTask(current,
                        state.moves,
                        state.moves.size() - total));
            } else {
                // A tap outside the reachable set goes back to source choice and shows the
                // candidates again.
                state.phase = 7;
                state.animator.showCandidates(state.candidates);
            }
        } else {
            // In any other phase the tap only marks the animator finished.
            state.animator.finished = true;
        }
    }
}
