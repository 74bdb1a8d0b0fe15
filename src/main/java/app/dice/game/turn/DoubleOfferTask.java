/*
 * Applies the human's answer to the computer's offer to resign, on the handler thread that
 * answerResignation posts to. Accepting records answer 1, shows the result and credits
 * positions[0] with lastRoll times multiplier. Declining locks the board, sets state 7, records
 * answer 0 and hands on through finishTurn.
 */
package app.dice.game.turn;

public class DoubleOfferTask implements Runnable {

    public final GameController controller;
    public final boolean success;

    public DoubleOfferTask(GameController controller, boolean success) {
        this.controller = controller;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            controller.state = 1;
            controller.recordMove(2, 6, new int[]{1});
            controller.presenter.showMove(true, true,
                    controller.playerNames[1],
                    controller.lastRoll, controller.multiplier, controller.positions);
            if (controller.positions[1]
                    == controller.boardSize - 1) {
                controller.reachedEnd = true;
            }
            // For example, lastRoll 2 with multiplier 4 adds 8.
            controller.positions[0] +=
                    controller.lastRoll * controller.multiplier;
        } else {
            controller.presenter.board.locked = true;
            controller.state = 7;
            controller.recordMove(2, 6, new int[]{0});
            GameController.postFinishTurn(controller);
        }
    }
}
