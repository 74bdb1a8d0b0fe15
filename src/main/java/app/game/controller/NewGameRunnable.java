/*
 * Starts a fresh game with dealer 0 and first seat (0 + 1) % 4 = 1. Bridge, inProgress, the hover
 * index and the view are reset before that seat is handed its bid. The user gets input if the seat
 * is 0; otherwise a bot bids and its card is toggled.
 */
package app.game.controller;

import app.game.draw.Bridge;

public class NewGameRunnable implements Runnable {
    public final GameController controller;

    public NewGameRunnable(GameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        // passCount is set before initAll, so the new deal uses the controller's mode.
        Bridge.passCount = controller.gameMode;
        Bridge.initAll();
        controller.renderer.restartGame();
        controller.inProgress = false;
        controller.currentPlayer = 0;

        controller.phase = (controller.currentPlayer + 1) % 4;
        Bridge.leadSeat = controller.phase;
        Bridge.currentSeat = controller.phase;

        BoardView view = controller.renderer;
        view.renderer.hoverIndex = -1;

        // reset UI
        controller.renderer.restoreState();

        // check who plays first
        if (controller.phase == 0) {
            controller.renderer.setInteractive(true);
        } else {
            Bridge.makeBid((controller.currentPlayer + 1) % 4, controller.phase);
            controller.renderer.toggleCard(controller.phase);
        }
    }
}
