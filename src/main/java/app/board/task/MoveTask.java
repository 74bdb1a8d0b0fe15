package app.board.task;

import app.render.ColorPalette;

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
        // Phase is reset to 1 in both branches.
        machine.phase = 1;
        // Play goes on only while both scores stay below size. Either side reaching size ends the
        // game.
        if (machine.scores[0] < machine.size && machine.scores[1] < machine.size) {
            machine.continueMove(false);
        } else {
            GameHost host = machine.host;
            host.player.fillColors.value = ColorPalette.DEFAULT;
            host.player.lineColors.value = ColorPalette.DEFAULT;
            host.player.refresh(false, false);
            int[] totals = host.model.scores;
            // A tie counts as not a win.
            boolean win = totals[0] > totals[1];
            host.handler.post(new ShowResultDialogHostTask(host, win));
            machine.done = true;
        }
    }
}
