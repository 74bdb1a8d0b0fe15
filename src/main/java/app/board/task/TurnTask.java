package app.board.task;

import lib.util.math.LayoutUtils;

/**
 * Помечает второго игрока как CPU и продолжает текущую фазу.
 */
public class TurnTask implements Runnable {

    public final ModeController machine;

    public TurnTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        // Later tasks save or restart because of this flag.
        machine.restartRequested = true;
        machine.names[1] = LayoutUtils.withSuffix(new StringBuilder(), machine.names[1], "(CPU)");
        GameHost host = machine.host;
        // Fresh arrays carry the names and scores as they are now into the queued update.
        String[] labels = {machine.names[0], machine.names[1]};
        int[] readyScores = {machine.scores[0], machine.scores[1]};
        host.view.queueEvent(new UpdateNamesTask(host, labels, readyScores));
        if (machine.phase == 3) {
            machine.host.showPlayer(false, machine.cursor[1]);
        } else if (machine.phase == 7) {
            ModeController.saveState(machine);
        } else if (machine.phase == 8) {
            // With no moves, moves are generated for the cursor. If none result, a restart follows
            // after 700 ms.
            if (machine.moves.isEmpty()) {
                machine.rules.applyTo(machine.moves,
                        machine.cursor[0],
                        machine.cursor[1],
                        3);
                if (!machine.moves.isEmpty()) {
                    machine.host.showMoves(machine.moves, 0);
                } else {
                    machine.handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            machine.restart();
                        }
                    }, 700L);
                }
            } else {
                machine.commitMoves();
            }
        } else if (machine.phase == 11) {
            machine.host.player.idle = false;
            // Phase 4 needs step * undoCount + scores[1] below size and undoCount under
            // countMoves. For step 2, undoCount 3, scores[1] 3 and size 10, 9 < 10 passes.
            if (machine.step * machine.undoCount + machine.scores[1] < machine.size
                    && machine.undoCount < machine.rules.countMoves(
                    machine.moves,
                    machine.pending ? machine.cursor : null)) {
                machine.phase = 4;
                machine.host.showOutcome(true, machine.names[1], false);
            } else {
                machine.host.showOutcome(true, machine.names[1], true);
            }
        } else if (machine.phase == 12) {
            // This branch matches DelayedResumeTask, so keep the two in step.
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
}
