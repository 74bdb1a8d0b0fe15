/*
 * Records the dice under player 1, action 2, then lets rules.applyMoves choose the moves through
 * computeMoves(false).
 */
package app.dice.game.turn;

public class HintRollTask implements Runnable {

    public final GameController controller;

    public HintRollTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.recordMove(1, 2, controller.dice);
        controller.computeMoves(false);
    }
}
