package app.chess.ui.board;

import app.game.gl.CompactBoardMills;
import app.game.gl.LocalEngine;

/**
 * Restarts the game with a new engine and hands out the first turn
 */
public class RestartGameTask implements Runnable {
    public final GameController controller;

    public RestartGameTask(final GameController controller) {
        this.controller = controller;
    }

    /**
     * Unlike ContinueGameTask, this keeps the saved moves and the current turnState, so the reset
     * board shows the turn already in progress.
     */
    @Override
    public void run() {
        //Create a new engine instance
        controller.engine = controller.twelveMen ? new CompactBoardMills() : new LocalEngine();

        //Reset the board for the current turn
        controller.boardView.glView.queueEvent(new ResetBoardTask(controller.boardView, controller.turnState));
        // Turn state 1 gives the move to the user; any other value hands it to the engine through
        // requestMove.
        if (controller.turnState == 1) {
            //Collect the movable cells and let the user interact with the interface
            controller.selectedCells = controller.engine.getIndicesAt(-1);
            controller.boardView.setTouchEnabled(true);
        } else controller.requestMove();// Otherwise the engine moves
    }
}
