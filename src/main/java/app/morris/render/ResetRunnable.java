package app.morris.render;

import app.game.gl.CompactBoardMills;
import app.game.gl.LocalEngine;

/**
 * Resets the game state to start the next game.
 */
public class ResetRunnable implements Runnable {

    /** The game session to process. */
    private final GameSession controller;

    /**
     * Constructs the reset task.
     *
     * @param controller GameSession.
     */
    public ResetRunnable(GameSession controller) {
        this.controller = controller;
    }

    /**
     * Clears state, refreshes views, and awaits input.
     */
    @Override
    public void run() {
        controller.gameEnded = false;
        controller.moveHistory.clear(); //Clearing the move list.

        // Instantiate a new state instance for either a compact board state or local engine
        controller.algorithm = controller.twelveMen ? new CompactBoardMills() : new LocalEngine();

        // Creates the board back the way it was when the game was created
        controller.view.setupBoard(controller.playerNames, controller.twelveMen, controller.playerSide);

        if (controller.playerSide == 1) { // The local player moves first
            controller.awaitingPlayer = true;

            controller.candidatePieces = controller.algorithm.getIndicesAt(-1); // Gets the first batch of indices

            controller.view.setAwaitingInput(true); // The player can now move or place pieces
        } else {
            controller.awaitingPlayer = false;
        }

        controller.readyForInput = true;
    }

}
