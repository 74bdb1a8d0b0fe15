/*
 * Decides after a game whether another starts, with state set back to 1. Play goes on while both
 * totals are below boardSize or the totals are equal; otherwise the end screen is shown.
 */
package app.dice.game.turn;

public class ContinueCheckTask implements Runnable {

    public final GameController controller;

    public ContinueCheckTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.state = 1;
        if (controller.positions[0] < controller.boardSize &&
                controller.positions[1] < controller.boardSize ||
                controller.positions[0] ==
                        controller.positions[1]) {
            controller.resetTurn(false);
        } else {
            controller.presenter.showGameEnd();
        }
    }
}
