package app.board.task;

import app.render.ColorPalette;

/**
 * Очищает список ходов и либо анимирует сдвиг, либо возвращается в фазу 7.
 */
public class ResetTask implements Runnable {

    public final ModeController machine;

    public ResetTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        // Command 11 is emitted and moves are cleared before the engine is checked.
        machine.emit(new Command(11, null, null));
        machine.pending = false;
        machine.host.player.lineColors.value = ColorPalette.DEFAULT;
        machine.moves.clear();
        if (machine.rules.engine.isChanged()) {
            machine.done = false;
            // The turn is the negated engine delta, so scores[0] moves by turn * step. With delta
            // 1 and step 2 it drops by 2.
            int turn = -machine.rules.engine.delta();
            machine.host.animateMove(
                    true,
                    true,
                    machine.names[1],
                    turn,
                    machine.step,
                    machine.scores);
            // edgeReached is tested on scores[1] before scores[0] changes.
            if (machine.scores[1] == machine.size - 1) {
                machine.edgeReached = true;
            }
            machine.scores[0] = machine.scores[0] + turn * machine.step;
        } else {
            machine.host.player.idle = true;
            // Pending work is cancelled before the phase is reset and the state is saved.
            ModeController.cancelPending(machine);
            machine.phase = 7;
            if (machine.restartRequested) {
                ModeController.saveState(machine);
            }
        }
    }
}
