/*
 * Ends a step by setting phase 1 and, while both positions stay below boardSize, starting a new
 * turn. Once either position reaches boardSize, it dims the dice and move styles, refreshes the
 * view and posts a result dialog before marking the controller done.
 */
package app.board.task;

import gl.ColorPalette;

/**
 * Продолжает партию или, если счёт достиг предела, показывает итог.
 */
public class MoveTask implements Runnable {

    public final ModeController machine;

    public MoveTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        machine.state = 1;
        if (machine.positions[0] < machine.boardSize && machine.positions[1] < machine.boardSize) {
            machine.resetTurn(false);
        } else {
            GameHost host = machine.host;
            host.board.diceStyle.color = ColorPalette.DIM;
            host.board.moveStyle.color = ColorPalette.DIM;
            host.refresh(false, false);
            int[] totals = host.match.positions;
            // Only a strictly higher first total is a win, so a tie is shown as a loss.
            boolean win = totals[0] > totals[1];
            host.view.post(new ShowResultDialogHostTask(host, win));
            machine.done = true;
        }
    }
}
