package app.board.task;

/**
 * Решает, что делать дальше: показать новый результат, предложить удвоение шага
 * или вернуться к выбору.
 */
public class StateDecideTask implements Runnable {

    public final GameState state;

    public StateDecideTask(GameState state) {
        this.state = state;
    }

    @Override
    public void run() {
        int total = state.rules.moveGain();
        // Only a strictly higher gain replaces maxScore. An equal gain falls through to the
        // caution check.
        if (total > state.maxScore) {
            state.animator.board.idle = false;
            state.phase = 11;
            state.maxScore = total;
            state.animator.showResult(true, state.names[0], total);
        } else {
            boolean caution = false;
            // Caution applies only with AI on, in mode 1 or 5, and when scores[0] + step stays
            // below size. For size 10 and step 2, scores[0] of 7 qualifies and 8 does not.
            if (state.aiEnabled
                    && (state.mode == 1 || state.mode == 5)
                    && (state.edgeReached
                    || state.scores[1] != state.size - 1)
                    && state.scores[0] + state.step < state.size) {
                // If step would carry scores[1] to size or past it, caution is set without
                // evaluating.
                if (state.scores[1] + state.step >= state.size) {
                    caution = true;
                } else if (state.rules.engine.isOpen()) {
                    // The open case uses ratio above 0.69 and the closed case uses evaluate above
                    // 0.63. Both also need counts[0] > 0 or a score below 1.1.
                    caution = state.rules.ratio() > 0.69
                            && (state.rules.engine.counts[0] > 0
                            || state.rules.evaluator.evaluate(state.rules.engine) < 1.1);
                } else {
                    double score = state.rules.evaluator.evaluate(state.rules.engine);
                    caution = score > 0.63
                            && (state.rules.engine.counts[0] > 0
                            || score < 1.1);
                }
            }
            // Caution switches to mode 3 with a doubled step delay. Otherwise input goes idle in
            // phase 9.
            if (caution) {
                state.animator.board.idle = false;
                state.phase = 12;
                state.mode = 3;
                state.animator.scheduleStep(state.step * 2, 3);
            } else {
                state.animator.board.idle = true;
                state.phase = 9;
                state.animator.showCursor(false, state.cursor);
            }
        }
    }
}
