/*
 * Picks the phase that follows a move from rules.moveGain(). A gain above lastRoll is stored and
 * the turn ends in phase 9. Otherwise a doubling offer in phase 10 and moveMode 3 is weighed, and
 * without it the board locks and play goes to phase 7 with a dice summary.
 */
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
        if (total > machine.lastRoll) {
            machine.host.board.locked = false;
            machine.state = 9;
            machine.lastRoll = total;
            machine.host.showTurnEnd(true, machine.playerNames[1], total);
        } else {
            boolean caution = false;
            // The offer needs doubles allowed, moveMode 1 or 5, and positions[1] plus multiplier
            // below boardSize; with boardSize 11 and multiplier 4, positions[1] of 6 passes and 7
            // fails.
            if (machine.allowDoubles
                    && (machine.moveMode == 1 || machine.moveMode == 5)
                    && (machine.reachedEnd
                    || machine.positions[0] != machine.boardSize - 1)
                    && machine.positions[1] + machine.multiplier < machine.boardSize) {
                // If multiplier would carry positions[0] to boardSize or beyond, the offer is made
                // with no evaluation.
                if (machine.positions[0] + machine.multiplier >= machine.boardSize) {
                    caution = true;
                } else if (machine.rules.engine.isRace()) {
                    // A race needs winChance above 0.69, and otherwise the score must exceed 0.63;
                    // both cases also need size[0] above zero or a score under 1.1.
                    caution = machine.rules.winChance() > 0.69
                            && (machine.rules.engine.size[0] > 0
                            || machine.rules.evaluator.score(machine.rules.engine) < 1.1);
                } else {
                    double score = machine.rules.evaluator.score(machine.rules.engine);
                    caution = score > 0.63
                            && (machine.rules.engine.size[0] > 0
                            || score < 1.1);
                }
            }
            if (caution) {
                machine.host.board.locked = false;
                machine.state = 10;
                machine.moveMode = 3;
                machine.host.showChoice(machine.multiplier * 2, 3);
            } else {
                machine.host.board.locked = true;
                machine.state = 7;
                machine.host.showSummary(false, machine.dice);
            }
        }
    }
}
