/*
 * Starts a game from zero totals. The player strategy and hint helper are reset first, and busy is
 * cleared only after resetTurn has run.
 */
package app.dice.game.turn;

public class ResetGameTask implements Runnable {

    public final GameController controller;

    public ResetGameTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.player.reset();
        controller.helper.prepare(controller.gameMode, 2);
        controller.resetTurn(true);
        controller.busy = false;
    }
}
