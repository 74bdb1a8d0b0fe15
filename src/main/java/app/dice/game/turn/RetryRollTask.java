/*
 * Records the dice under player 2, action 2, and runs computeMoves(true), so the legal moves for
 * these dice are listed again.
 */
package app.dice.game.turn;

public class RetryRollTask implements Runnable {

    public final GameController controller;

    public RetryRollTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.recordMove(2, 2, controller.dice);
        controller.needsFlip = true;
        controller.computeMoves(true);
    }
}
