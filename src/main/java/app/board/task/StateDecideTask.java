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
        if (total > state.lastRoll) {
            state.animator.board.locked = false;
            state.state = 9;
            state.lastRoll = total;
            state.animator.showTurnEnd(true, state.playerNames[1], total);
        } else {
            boolean caution = false;
            // Caution applies only with AI on, in mode 1 or 5, and when positions[1] + step stays
            // below size. For size 10 and step 2, positions[1] of 7 qualifies and 8 does not.
            if (state.allowDoubles
                    && (state.moveMode == 1 || state.moveMode == 5)
                    && (state.reachedEnd
                    || state.positions[0] != state.boardSize - 1)
                    && state.positions[1] + state.multiplier < state.boardSize) {
                // If step would carry positions[0] to size or past it, caution is set without
                // evaluating.
                if (state.positions[0] + state.multiplier >= state.boardSize) {
                    caution = true;
                } else if (state.rules.engine.isRace()) {
                    // The open case uses ratio above 0.69 and the closed case uses evaluate above
                    // 0.63. Both also need counts[0] > 0 or a score below 1.1.
                    caution = state.rules.winChance() > 0.69
                            && (state.rules.engine.size[0] > 0
                            || state.rules.evaluator.score(state.rules.engine) < 1.1);
                } else {
                    double score = state.rules.evaluator.score(state.rules.engine);
                    caution = score > 0.63
                            && (state.rules.engine.size[0] > 0
                            || score < 1.1);
                }
            }
            // Caution switches to mode 3 with a doubled step delay. Otherwise input goes idle in
            // phase 7.
            if (caution) {
                state.animator.board.locked = false;
                state.state = 10;
                state.moveMode = 3;
                state.animator.showChoice(state.multiplier * 2, 3);
            } else {
                state.animator.board.locked = true;
                state.state = 7;
                state.animator.showSummary(false, state.dice);
            }
        }
    }
}
