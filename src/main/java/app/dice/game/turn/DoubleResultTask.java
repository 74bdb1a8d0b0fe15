/*
 * Applies the human's answer to the computer's double, posted by answerDouble. Taking it records
 * answer 1, doubles multiplier, sets moveMode 4 and hands on through finishTurn with the board
 * locked. Refusing it sets moveMode back to 1, shows a one-point result and adds the current stake
 * to positions[1].
 */
package app.dice.game.turn;

public class DoubleResultTask implements Runnable {

    public final GameController controller;
    public final boolean success;

    public DoubleResultTask(GameController controller, boolean success) {
        this.controller = controller;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            controller.presenter.board.locked = true;
            controller.state = 7;
            controller.recordMove(2, 4, new int[]{1});
            controller.multiplier *= 2;
            controller.moveMode = 4;
            GameController.postFinishTurn(controller);
        } else {
            controller.state = 1;
            controller.recordMove(2, 4, new int[]{0});
            controller.moveMode = 1;
            controller.presenter.showMove(true, false,
                    controller.playerNames[1],
                    1, controller.multiplier, controller.positions);
            if (controller.positions[0]
                    == controller.boardSize - 1) {
                controller.reachedEnd = true;
            }
            // For example, after two earlier doubles multiplier is 4, so a refusal adds 4.
            controller.positions[1] += controller.multiplier;
        }
    }
}
