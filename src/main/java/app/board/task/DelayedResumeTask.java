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
        machine.host.board.locked = false;
        if (ModeController.canDouble(machine)) {
            machine.state = 4;
            machine.host.showChoice(machine.multiplier * 2, 5);
        } else {
            machine.state = 1;
            machine.host.showChoice(64, 1);
        }
    }
}
