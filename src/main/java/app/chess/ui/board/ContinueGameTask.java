package app.chess.ui.board;

import app.game.gl.CompactBoardMills;
import app.game.gl.LocalEngine;

/**
 * Optionally restarts the game, then resumes a saved game or starts the current turn
 */
public class ContinueGameTask implements Runnable {
    public final GameController controller;
    public final boolean restart;

    public ContinueGameTask(final GameController controller, final boolean restart) {
        this.controller = controller;
        this.restart = restart;
    }

    @Override
    public void run() {
        // The restart runs before the saved-move check below, so that check sees the database
        // after reset.
        if (restart) {
            //Reset the saved moves
            controller.gameRules.reset();
            //Create a new engine instance
            controller.engine = controller.twelveMen ? new CompactBoardMills() : new LocalEngine();

            //Reset the board for the initial turn
            controller.turnState = controller.initialTurn;
            controller.boardView.glView.queueEvent(new ResetBoardTask(controller.boardView, controller.turnState));
            // busy is cleared here; the resume branch below sets it again, so CellSelectTask and
            // requestMove ignore input while the restored state is rendered.
            controller.busy = false;
        }

        //Saved moves are present: restore the stored state
        if (controller.gameRules.hasMoves()) {
            controller.busy = true;
            controller.turnState = controller.gameRules.nextPlayer();
            // Replaces the engine with the one loaded from the database, dropping any instance
            // created above on restart.
            controller.engine = controller.gameRules.loadState();
            controller.boardView.glView.queueEvent(new RenderTask(controller.boardView, controller.turnState, controller.engine.getDuration()));
        } else {//No saved moves
            if (controller.turnState == 1) {
                //Collect the movable cells and let the user interact with the interface
                controller.selectedCells = controller.engine.getIndicesAt(-1);
                controller.boardView.setTouchEnabled(true);
            } else controller.requestMove();// Otherwise the engine moves
        }
    }
}
