package app.board.task;

/**
 * Принимает удвоение шага или возвращается к обычному ходу.
 */
public class DoubleOrResetTask implements Runnable {

    public final ModeController machine;
    public final boolean advance;

    public DoubleOrResetTask(ModeController machine, boolean advance) {
        this.machine = machine;
        this.advance = advance;
    }

    @Override
    public void run() {
        // Accepting doubles step and enters mode 4 in phase 7. State is saved only when a restart
        // was requested.
        if (advance) {
            machine.host.player.idle = true;
            machine.phase = 7;
            machine.step *= 2;
            machine.mode = 4;
            if (machine.restartRequested) {
                ModeController.saveState(machine);
            }
            machine.done = true;
        } else {
            machine.done = false;
            machine.phase = 1;
            machine.mode = 1;
            // animateMove sees the scores before scores[1] grows. edgeReached is tested on
            // scores[0] at size - 1.
            machine.host.animateMove(true, false, machine.names[1], 1, machine.step, machine.scores);
            if (machine.scores[0] == machine.size - 1) {
                machine.edgeReached = true;
            }
            machine.scores[1] += machine.step;
        }
    }
}
