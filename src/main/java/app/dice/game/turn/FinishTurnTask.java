package app.dice.game.turn;

/**
 * Before the computer's roll: it resigns when its game is lost, doubles when it stands well
 * enough and the cube is its to turn, or else rolls.
 */
public class FinishTurnTask implements Runnable {

    public final GameController controller;

    public FinishTurnTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        int level = controller.rules.moveGain();
        // Only a higher offer than one already refused is made again.
        if (level > controller.lastRoll) {
            controller.presenter.board.locked = false;
            controller.state = 9;
            controller.lastRoll = level;
            controller.recordMove(1, 5, new int[]{level});
            controller.presenter.showTurnEnd(true, controller.playerNames[1], level);
            return;
        }
        int length = controller.boardSize;
        int[] positions = controller.positions;
        boolean doubles = false;
        // As for the human: the cube centred or its own, not in the Crawford game, and not when the
        // cube alone would win it the match.
        if (controller.allowDoubles
                && (controller.moveMode == 1 || controller.moveMode == 5)
                && (controller.reachedEnd || positions[0] != length - 1)
                && positions[1] + controller.multiplier < length) {
            if (positions[0] + controller.multiplier >= length) {
                // The human wins the match with this game anyway.
                doubles = true;
            } else if (controller.rules.engine.isRace()) {
                doubles = controller.rules.winChance() > 0.69
                        && (controller.rules.engine.size[0] > 0 || controller.rules.evaluator.score(controller.rules.engine) < 1.1);
            } else {
                double score = controller.rules.evaluator.score(controller.rules.engine);
                doubles = score > 0.63 && (controller.rules.engine.size[0] > 0 || score < 1.1);
            }
        }
        if (doubles) {
            controller.presenter.board.locked = false;
            controller.state = 10;
            controller.moveMode = 3;
            controller.recordMove(1, 3, null);
            controller.presenter.showChoice(controller.multiplier * 2, 3);
        } else {
            controller.presenter.board.locked = true;
            controller.state = 7;
            controller.presenter.showSummary(false, controller.dice);
        }
    }
}
