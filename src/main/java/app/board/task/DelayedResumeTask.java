package app.board.task;

/**
 * Снимает блокировку ввода и планирует следующий шаг в зависимости от возможности удвоения.
 */
public class DelayedResumeTask implements Runnable {

    public final ModeController machine;

    public DelayedResumeTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        // Input is unblocked first. The branch that follows matches the phase-12 branch in
        // TurnTask, so keep the two in step.
        machine.host.player.idle = false;
        if (ModeController.canDouble(machine)) {
            machine.phase = 4;
            machine.host.scheduleDelay(machine.step * 2, 5);
        } else {
            machine.phase = 1;
            machine.host.scheduleDelay(64, 1);
        }
    }
}
