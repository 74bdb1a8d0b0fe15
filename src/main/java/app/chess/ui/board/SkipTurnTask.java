package app.chess.ui.board;

/**
 * Prepares the user's next turn
 */
public class SkipTurnTask implements Runnable {
    public final GameController controller;

    public SkipTurnTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // busy is cleared first so the touch and engine tasks that follow are not ignored.
        controller.busy = false;
        if (controller.engine.getIndex() == 1) {
            // The selection from the previous turn is dropped so the next tap is treated as
            // picking a token.
            controller.selectedCell = -1;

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
    }
}
