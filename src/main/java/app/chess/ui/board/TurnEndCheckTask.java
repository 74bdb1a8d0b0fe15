package app.chess.ui.board;

/**
 * Continues the game after the saved state has been restored
 */
public class TurnEndCheckTask implements Runnable {
    public final GameController controller;

    public TurnEndCheckTask(final GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Clears the busy flag that ContinueGameTask set while restoring a saved game, so touches
        // and engine moves are accepted again.
        controller.busy = false;

        //Discriminates between the game modes
        if (controller.engine.getMode() == 2) {
            // Index 1 means the user moves a token; otherwise the user picks a cell from
            // jumpCells, which CellSelectTask checks.
            if (controller.engine.getIndex() == 1) {
                //Depending on the start time, highlight the candidates or enable touch
                if (controller.engine.getStartTime() == 0L) {
                    controller.candidateCells = controller.engine.getIndices();
                    controller.boardView.showHighlights(controller.candidateCells);
                } else {
                    controller.selectedCells = controller.engine.getIndicesAt(-1);
                    controller.boardView.setTouchEnabled(true);
                }
            } else {
                //Collect the cells of group 1 and resume the board
                controller.jumpCells = controller.engine.getGroup(1);
                controller.boardView.glView.queueEvent(new ResumeTask(controller.boardView));
            }
        } else controller.requestMove();// Otherwise the engine moves
    }
}
