/*
 * Starts play either from saved storage or as a fresh deal. With keepLevel set, the stored tables
 * are cleared first, a result of -1 is recorded, and Bridge and the view are reset with dealer 0.
 * If the storage then holds an initial state, the game is loaded, the drag state is cleared and
 * ResetStateRunnable(true) is queued. Otherwise the first seat after the dealer begins bidding.
 */
package app.game.controller;

import app.game.draw.Bridge;

public class MoveRunnable implements Runnable {
    public final GameController controller;
    public final boolean keepLevel;

    public MoveRunnable(GameController controller,
                        boolean keepLevel){
        this.controller = controller;
        this.keepLevel = keepLevel;

    }

    @Override
    public void run() {
        if (keepLevel) {
            controller.player.clearTables();
            controller.helper.recordResult(controller.gameType, -1);

            Bridge.passCount = controller.gameMode;
            Bridge.initAll();
            controller.renderer.restartGame();

            controller.currentPlayer = 0;
            // Dealer 0 gives (0 + 1) % 4 = 1, so seat 1 acts first.
            controller.phase = (controller.currentPlayer + 1) % 4;
        }

        if (controller.player.hasInitialState()) {
            // Marking the view completed makes any steps still posted on the handler thread return
            // early while the saved game loads.
            controller.renderer.completed = true;
            controller.player.loadGame(controller, controller.renderer);

            BoardView view = controller.renderer;
            BoardView.TouchHandler handler = view.touchHandler;
            handler.dragState = 0;
            handler.locked = false;
            handler.restarting = false;
            handler.dropping = false;
            handler.dragging = false;

            // With true, ResetStateRunnable posts UnfinishedGameDialog instead of resuming play.
            view.glView.queueEvent(new ResetStateRunnable(view, true));
            return;
        }
        // The leading seat and the seat to act both start at the seat after the dealer.
        Bridge.currentSeat = controller.phase;
        Bridge.leadSeat = controller.phase;
        controller.renderer.restoreState();

        if (controller.phase == 0) {
            controller.renderer.setInteractive(true);
        } else {
            Bridge.makeBid((controller.currentPlayer + 1) % 4,
                    controller.phase);
            controller.renderer.toggleCard(controller.phase);
        }
    }
}
