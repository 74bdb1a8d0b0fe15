package app.morris.render;

/**
 * Starts or restarts the game vs computer using already-chosen options.
 */
public class StartGameRunnable implements Runnable {

    /** The game session to process. */
    private final GameSession controller;

    /**
     * Constructs the start task.
     *
     * @param controller GameSession.
     */
    public StartGameRunnable(GameSession controller) {
        this.controller = controller;
    }

    /**
     * Either starts a new game (if none in progress) or resets and requests a computer move.
     */
    @Override
    public void run() {
        controller.cpuMode = true; // Playing against the computer
        controller.playerNames[0] =  controller.playerNames[0] + "(CPU)"; // Appends (CPU) on the name

        if (controller.algorithm.getMode() == -1) { // Game has not started yet
            controller.view.setupBoard(controller.playerNames, controller.twelveMen, controller.playerSide); // Creates the board with the required arguments

            if (controller.playerSide == 1) { // The local player moves first
                controller.awaitingPlayer = true;

                controller.candidatePieces = controller.algorithm.getIndicesAt(-1); // Getting the player's selectable positions

                controller.view.setAwaitingInput(true); // Waiting for the player's input
            } else { // The computer moves first
                controller.awaitingPlayer = false;

                controller.requestComputerMove(); // Having the computer make the first move
            }
        } else { // Board already exists
            String tempName = controller.playerNames[0]; //Getting the player one name.
            controller.view.surfaceView.queueEvent(new WinLabelUpdater(controller.view, tempName)); //Queueing the event.

            controller.gameEnded = false;
            controller.moveHistory.clear(); //Clearing the move list.

            controller.awaitingPlayer = false;

            controller.requestComputerMove(); //Requesting a move.
        }
    }

}
