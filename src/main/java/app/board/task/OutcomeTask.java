package app.board.task;

import app.render.ColorPalette;

/**
 * Готовит выбор ячейки по первому ходу из списка или завершает обработку.
 */
public class OutcomeTask implements Runnable {

    public final ModeController machine;

    public OutcomeTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        if (machine.cancelled) {
            return;
        }
        // Only the first entry of moves is read, so moves must hold at least one entry here.
        if (machine.moves.get(0)[0] == 2) {
            machine.host.player.fillColors.value = ColorPalette.HIGHLIGHT;
            int[] seed = ModeController.boardArray(machine);
            // When the board array is as long as the first row of board, the timer starts and
            // phase 5 is not entered.
            if (seed.length == machine.board.get(0).length) {
                GameHost host = machine.host;
                host.view.queueEvent(new StartTimerTask(host));
            } else {
                // Phase 5 is set before the candidates are computed and shown, because
                // TileSelectTask reads them in that phase.
                machine.phase = 5;
                int[] expanded = machine.rules.engine.expand(
                        machine.cursor[0],
                        machine.cursor[1],
                        seed);
                machine.candidates = machine.rules.engine.candidatesFor(
                        machine.board,
                        expanded,
                        seed);
                machine.host.showCandidates(machine.candidates);
            }
        } else {
            // Any other first move ends processing, restarting first if a restart was requested.
            if (machine.restartRequested) {
                machine.restart();
            }
            machine.done = true;
        }
    }
}
