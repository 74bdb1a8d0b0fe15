/*
 * Handles a tap on a cell for the ModeController in two steps. In phase 5 a valid source is saved
 * in pendingIndex and cellsFor returns its targets; a set of only 0 applies the move straight
 * away, otherwise phase 6 queues an ApplySelectionTask to highlight them. In phase 6 a target
 * applies the move, and anything else goes back to phase 5. Taps on cells that are not valid, or
 * in other phases, just set host.ready.
 */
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
        // Nothing happens while the controller is busy, so the tap is lost.
        if (machine.busy) {
            return;
        }
        if (machine.state == 5) {
            if (machine.validMoves.contains(index)) {
                machine.pendingIndex = index;
                machine.host.showMoves(null);
                // The targets are computed from moves collected now and expanded by both dice.
                int[] board = machine.collectMoves();
                int[] expanded = machine.rules.engine.computeMoves(machine.dice[0],
                        machine.dice[1],
                        board);
                machine.selectedMoves = machine.rules.engine.cellsFor(
                        index,
                        expanded,
                        machine.candidates,
                        board);
                if (machine.selectedMoves.size() == 1
                        && machine.selectedMoves.contains(0)) {
                    int[] updated = machine.rules.engine.applyMove(
                            machine.pendingIndex,
                            0,
                            machine.candidates,
                            machine.collectMoves());
                    // Command 9 with the updated moves is emitted, then ShowMovesTask animates
                    // from history size minus this total; for example, 7 entries and a total of 4
                    // give index 3.
                    int total = machine.rules.countMatches(machine.moveHistory,
                            updated);
                    machine.emit(new Command(9, null, updated));
                    GameHost host = machine.host;
                    host.gameView.queueEvent(new GameHost.ShowMovesTask(host,
                            machine.moveHistory,
                            machine.moveHistory.size() - total));
                } else {
                    // The phase changes before ApplySelectionTask is queued, so the following tap
                    // is matched against selectedMoves.
                    machine.state = 6;
                    GameHost host = machine.host;
                    host.gameView.queueEvent(new ApplySelectionTask(host,
                            machine.pendingIndex,
                            machine.selectedMoves));
                }
            } else {
                machine.host.ready = true;
            }
        } else if (machine.state == 6) {
            GameHost host = machine.host;
            // The highlight is cleared first, whatever the tap hits, using index -1 and a null
            // set.
            host.gameView.queueEvent(new ApplySelectionTask(host, -1, null));
            if (machine.selectedMoves.contains(index)) {
                machine.host.showMoves(null);
                int[] updated = machine.rules.engine.applyMove(
                        machine.pendingIndex,
                        index,
                        machine.candidates,
                        machine.collectMoves());
                int total = machine.rules.countMatches(machine.moveHistory,
                        updated);
                machine.emit(new Command(9, null, updated));
                GameHost current = machine.host;
                current.gameView.queueEvent(new GameHost.ShowMovesTask(current,
                        machine.moveHistory,
                        machine.moveHistory.size() - total));
            } else {
                // A miss restores the source choice and its highlights.
                machine.state = 5;
                machine.host.showMoves(machine.validMoves);
            }
        } else {
            machine.host.ready = true;
        }
    }
}
