package app.chess.ui.board;

/**
 * Takes back the last moves and refreshes the board
 */
public class RefreshBoardTask implements Runnable {
    //Objects of current game instance
    public final GameController controller;

    public RefreshBoardTask(GameController controller) {
        this.controller = controller;
    }

    /**
     * Each taken-back move carries four values passed to setRegion in order; the engine is rewound
     * before the board is updated.
     */
    @Override
    public void run() {
        //Fetch the moves to take back from the database
        controller.pathSegments = controller.gameRules.undoLastMoves();

        //Apply each of them to the engine
        for (int[] moveParts : controller.pathSegments)
            controller.engine.setRegion(moveParts[0], moveParts[1], moveParts[2], moveParts[3]);

        // Runs only after every taken-back move has reached the engine, so the board follows the
        // rewound state.
        controller.boardView.processPendingMove();
    }
}
