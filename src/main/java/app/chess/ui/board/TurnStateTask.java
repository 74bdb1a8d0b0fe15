/*
 * Decides what follows a finished move, run through the game controller. In engine mode 2 it
 * either ends the game with a result or readies the user's input. In other modes it either ends
 * the game or asks the engine for its next move. It reads the engine and writes the controller's
 * shared cell lists, which CellSelectTask later reads.
 */
package app.chess.ui.board;

/**
 * Checks the game state before the next turn
 */
public class TurnStateTask implements Runnable {
    public final GameController controller;

    public TurnStateTask(final GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // A busy controller drops the check entirely, so nothing is shown or requested until
        // another task clears busy.
        if (controller.busy) return;

        //Discriminates between the game modes
        if (controller.engine.getMode() == 2) {
            if (controller.engine.getIndex() != 2) {
                // A nonzero size counts as a result: size 1 maps to result code 2, and any other
                // nonzero size maps to code 1.
                if (controller.engine.getSize() != 0) {
                    // The game has a result
                    controller.gameRules.reset();
                    if (controller.engine.getSize() == 1) {
                        controller.boardView.showResult(true, 2);
                    } else controller.boardView.showResult(true, 1);
                } else if (controller.engine.isVisible()) {
                    controller.gameRules.reset();
                    // An end time of 3 or more shows code 6, and lower values show code 5; for
                    // example, an end time of 2 shows result 5.
                    if (controller.engine.getEndTime() >= 3L) {
                        controller.boardView.showResult(false, 6);
                    } else controller.boardView.showResult(false, 5);
                } else {
                    //Depending on the start time, highlight the candidates or enable touch
                    if (controller.engine.getStartTime() == 0L) {
                        // A start time of 0 means the user first picks a candidate cell, which
                        // CellSelectTask checks against candidateCells.
                        controller.candidateCells = controller.engine.getIndices();
                        controller.boardView.showHighlights(controller.candidateCells);
                    } else {
                        // Otherwise the moves from position -1 are offered directly, matching
                        // CellSelectTask's start-time branch that builds the move {-1, position}.
                        controller.selectedCells = controller.engine.getIndicesAt(-1);
                        controller.boardView.setTouchEnabled(true);
                    }
                }
            } else {
                //Collect the cells of group 1 and enable touch
                controller.jumpCells = controller.engine.getGroup(1);
                // Touch is enabled so CellSelectTask can accept a cell from jumpCells, since it
                // tests that list whenever the engine index is not 1.
                controller.boardView.setTouchEnabled(true);
            }
        } else if (controller.engine.getIndex() != 2) {
            // Outside mode 2 the same size check runs first, so a result always takes precedence
            // over the enabled check.
            if (controller.engine.getSize() != 0) {
                // The game has a result
                controller.gameRules.reset();
                if (controller.engine.getSize() == 1) {
                    controller.boardView.showResult(true, 2);
                } else controller.boardView.showResult(true, 1);
            } else if (controller.engine.isEnabled()) {
                controller.gameRules.reset();
                // A time of 3 or more shows code 4, otherwise code 3, both with the first flag
                // true.
                if (controller.engine.getTime() >= 3L) {
                    controller.boardView.showResult(true, 4);
                } else controller.boardView.showResult(true, 3);
            } else controller.requestMove();// Otherwise the engine moves
        } else controller.requestMove();// Otherwise the engine moves
    }
}
