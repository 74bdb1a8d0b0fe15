package app.board.task;

/**
 * Решает, что делать дальше: показать новый счёт, предложить удвоение шага
 * или вернуться к выбору.
 */
public class EvalTask implements Runnable {

    public final ModeController machine;

    public EvalTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        int total = machine.rules.moveGain();
        // Only a strictly higher gain replaces maxScore. An equal gain falls through to the
        // caution check.
        if (total > machine.maxScore) {
            machine.host.player.idle = false;
            machine.phase = 9;
            machine.maxScore = total;
            machine.host.showScore(true, machine.names[1], total);
        } else {
            boolean caution = false;
            // Caution applies only with AI on, in mode 1 or 5, and when scores[1] + step stays
            // below size. For size 10 and step 2, scores[1] of 7 qualifies and 8 does not.
            if (machine.aiEnabled
                    && (machine.mode == 1 || machine.mode == 5)
                    && (machine.edgeReached
                    || machine.scores[0] != machine.size - 1)
                    && machine.scores[1] + machine.step < machine.size) {
                // If step would carry scores[0] to size or past it, caution is set without
                // evaluating.
                if (machine.scores[0] + machine.step >= machine.size) {
                    caution = true;
                } else if (machine.rules.engine.isOpen()) {
                    // The open case uses ratio above 0.69 and the closed case uses evaluate above
                    // 0.63. Both also need counts[0] > 0 or a score below 1.1.
                    caution = machine.rules.ratio() > 0.69
                            && (machine.rules.engine.counts[0] > 0
                            || machine.rules.evaluator.evaluate(machine.rules.engine) < 1.1);
                } else {
                    double score = machine.rules.evaluator.evaluate(machine.rules.engine);
                    caution = score > 0.63
                            && (machine.rules.engine.counts[0] > 0
                            || score < 1.1);
                }
            }
            // Caution switches to mode 3 with a doubled step delay. Otherwise input goes idle in
            // phase 7.
            if (caution) {
                machine.host.player.idle = false;
                machine.phase = 10;
                machine.mode = 3;
                machine.host.scheduleDelay(machine.step * 2, 3);
            } else {
                machine.host.player.idle = true;
                machine.phase = 7;
                machine.host.showCursor(false, machine.cursor);
            }
        }
    }
}
