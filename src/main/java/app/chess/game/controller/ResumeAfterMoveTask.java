/*
 * Clears the busy flag and continues play: if the position says the human's side is to move it
 * resets the selection and refreshes the legal squares, otherwise it posts the computer's reply.
 */
package app.chess.game.controller;

import app.tables.ChessRules;

public class ResumeAfterMoveTask implements Runnable {
    private final GameController controller;
    public ResumeAfterMoveTask(GameController controller) { this.controller = controller; }
    @Override
    public void run() {
        controller.busy = false;
        if (controller.currentSide == controller.position.sideToMove) {
            controller.selectedSquare = -1;
            controller.dragging = false;
            controller.legalSquares = ChessRules.getLegalSquares(controller.position);
            controller.view.setLocked(true);
        } else {
            controller.scheduleComputerMove();
        }
    }
}
