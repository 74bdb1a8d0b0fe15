package app.board.task;

/**
 * Обрабатывает нажатие на ячейку: в фазе 5 выбирается исходная ячейка,
 * в фазе 6 — целевая, после чего ход применяется.
 */
public class TileSelectTask implements Runnable {
    public final ModeController machine;
    public final int index;

    public TileSelectTask(ModeController machine, int index) {
        this.machine = machine;
        this.index = index;
    }

    /** Выполняет команду в зависимости от текущей фазы. */
    @Override
    public void run() {
        // A cancelled machine ignores the tap completely, so no phase, selection or highlight
        // changes.
        if (machine.cancelled) {
            return;
        }
        // Phase 5 chooses the source cell. A tap outside the candidates only marks the host
        // finished.
        if (machine.phase == 5) {
            if (machine.candidates.contains(index)) {
                machine.selectedCell = index;
                // Candidate highlights are cleared before the reachable set for the chosen cell is
                // computed.
                machine.host.showCandidates(null);
                int[] board = ModeController.boardArray(machine);
                int[] expanded = machine.rules.engine.expand(machine.cursor[0],
                        machine.cursor[1],
                        board);
                machine.reachable = machine.rules.engine.cellsFor(
                        index,
                        expanded,
                        machine.board,
                        board);
                // When target 0 is the only reachable cell, the move is applied at once and phase
                // 6 is skipped.
                if (machine.reachable.size() == 1
                        && machine.reachable.contains(0)) {
                    int[] updated = machine.rules.engine.applyMove(
                            machine.selectedCell,
                            0,
                            machine.board,
                            ModeController.boardArray(machine));
                    // The count passed on is moves.size() minus the matches in the updated board,
                    // e.g. 5 moves with 2 matches gives 3.
                    int total = machine.rules.countMatches(machine.moves,
                            updated);
                    machine.emit(new Command(9, null, updated));
                    GameHost host = machine.host;
                    host.view.queueEvent(new GameHost.ShowMovesTask(host,
                            machine.moves,
                            machine.moves.size() - total));
                } else {
                    machine.phase = 6;
                    GameHost host = machine.host;
                    host.view.queueEvent(new HostSelectionTask(host,
                            machine.selectedCell,
                            machine.reachable));
                }
            } else {
                machine.host.finished = true;
            }
        } else if (machine.phase == 6) {
            GameHost host = machine.host;
            // The selection highlight is cleared on every phase-6 tap, whether or not the tap hits
            // a reachable cell.
            host.view.queueEvent(new HostSelectionTask(host, -1, null));
            if (machine.reachable.contains(index)) {
                machine.host.showCandidates(null);
                int[] updated = machine.rules.engine.applyMove(
                        machine.selectedCell,
                        index,
                        machine.board,
                        ModeController.boardArray(machine));
                int total = machine.rules.countMatches(machine.moves,
                        updated);
                machine.emit(new Command(9, null, updated));
                GameHost current = machine.host;
                current.view.queueEvent(new GameHost.ShowMovesTask(current,
                        machine.moves,
                        machine.moves.size() - total));
            } else {
                // A tap outside the reachable set goes back to source choice and shows the
                // candidates again.
                machine.phase = 5;
                machine.host.showCandidates(machine.candidates);
            }
        } else {
            // In any other phase the tap only marks the host finished.
            machine.host.finished = true;
        }
    }
}
