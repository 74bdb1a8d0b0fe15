package app.chess.ui.board;

/**
 * Checks whether the game has finished
 */
public class FinishCheckTask implements Runnable {
    public final GameController controller;

    public FinishCheckTask(final GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Same flow as TurnStateTask but without the getSize and getIndex checks; only the
        // isVisible or isEnabled end state is tested.
        if (controller.busy) return;//Ignore while the controller is busy

        //Discriminates between the game modes
        if (controller.engine.getMode() == 2) {
            if (controller.engine.isVisible()) {
                controller.gameRules.reset();
                if (controller.engine.getEndTime() >= 3L) {
                    controller.boardView.showResult(false, 6);
                } else controller.boardView.showResult(false, 5);
            } else {
                //Depending on the start time, highlight the candidates or enable touch
                if (controller.engine.getStartTime() == 0L) {
                    controller.candidateCells = controller.engine.getIndices();
                    controller.boardView.showHighlights(controller.candidateCells);
                } else {
                    controller.selectedCells = controller.engine.getIndicesAt(-1);
                    controller.boardView.setTouchEnabled(true);
                }
            }
        } else if (controller.engine.isEnabled()) {
            controller.gameRules.reset();
            // A time of 3 or more shows result 4, otherwise result 3.
            if (controller.engine.getTime() >= 3L) {
                controller.boardView.showResult(true, 4);
            } else controller.boardView.showResult(true, 3);
        } else controller.requestMove();// Otherwise the engine moves
    }
}
