package app.chess.ui.board;

/**
 * Preprocessor of the selected cells
 */
public class CellSelectTask implements Runnable {
    //Objects of current game instance
    public final GameController controller;
    //target information
    public final int position;

    public CellSelectTask(GameController controller, int position) {
        this.controller = controller;
        this.position = position;
    }

    @Override
    public void run() {
        //Ignore the input while the controller is busy
        if (controller.busy) return;

        //The touch event is checked depending on the specific action of a player
        if (controller.engine.getIndex() == 1) {
            // A positive start time means a single-cell move with source -1, so only the target is
            // chosen. With start time 0 a token is selected first, then its target.
            if (controller.engine.getStartTime() > 0L) {
                if (controller.selectedCells.contains(position)) {
                    // Touch is disabled before the move is applied, so a second tap cannot start
                    // another move; a tap outside the allowed cells re-enables it.
                    controller.boardView.setTouchEnabled(false);

                    //Extracting user input
                    int[] moveParts = new int[]{-1, position};
                    controller.engine.isValidMove(moveParts);

                    //Saving the move in the history
                    controller.gameRules.saveMove(2, 1, -1, position);

                    //Applying the move
                    controller.boardView.applyMove(true, moveParts);
                } else controller.boardView.setTouchEnabled(true);
            } else if (controller.selectedCell == -1) {
                // No cell is selected
                if (controller.candidateCells.contains(position)) {
                    // Remembers the source token; the next tap is checked against its moves in
                    // selectedCells.
                    controller.selectedCell = position;
                    //Reception of possible movements from the engine for the selected cell
                    controller.selectedCells = controller.engine.getIndicesAt(position);

                    // Display the grid cells where the game token can go
                    controller.boardView.glView.queueEvent(new ShowMovesTask(controller.boardView, position, controller.selectedCells));
                } else controller.boardView.setTouchEnabled(true);
            } else if (controller.selectedCells.contains(position)) {
                controller.boardView.setTouchEnabled(false);

                //Extracting user input
                int[] moveParts = new int[]{controller.selectedCell, position};
                // moveParts already holds the source, so the selection can be cleared before the
                // move is applied and the next turn starts with nothing selected.
                controller.selectedCell = -1;
                controller.engine.isValidMove(moveParts);

                //Saving the move in the history
                controller.gameRules.saveMove(2, 1, moveParts[0], moveParts[1]);

                //Applying the move
                controller.boardView.applyMove(true, moveParts);
            } else {
                // The target cell is invalid
                controller.selectedCell = -1;

                // The list of candidates is displayed again
                controller.boardView.showHighlights(controller.candidateCells);
            }
        } else if (controller.jumpCells.contains(position)) {
            // The second saveMove argument 2 marks a single-cell choice, as in the engine pick in
            // requestMove, with -1 as the empty target.
            controller.boardView.setTouchEnabled(false);

            //Passing the chosen cell to the engine
            controller.engine.isLocked(position);

            //Saving the move in the history
            controller.gameRules.saveMove(2, 2, position, -1);

            //Highlighting the chosen cell
            controller.boardView.glView.queueEvent(new HighlightTask(controller.boardView, false, position));
        } else controller.boardView.setTouchEnabled(true);
    }
}
