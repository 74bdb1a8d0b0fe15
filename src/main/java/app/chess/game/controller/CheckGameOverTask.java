/*
 * Decides what follows a move: it ends the game with a draw or mate result, or hands the turn to
 * the human or the computer. It reads the controller's shared position and busy flag. When the
 * game ends it clears the stored moves. Otherwise it either refreshes the legal squares for the
 * human or posts the computer's reply.
 */
package app.chess.game.controller;

import app.tables.ChessRules;

public class CheckGameOverTask implements Runnable {
    private final GameController controller;
    public CheckGameOverTask(GameController controller) { this.controller = controller; }
    @Override
    public void run() {
        // Does nothing while the controller is flagged busy, as it is during replay of stored
        // moves.
        if (controller.busy) return;
        int g = ChessRules.getGameEndState(controller.position);
        // A zero end state means no draw rule applies; codes 1 to 4 each pick one of the draw
        // messages below.
        if (g != 0) {
            controller.player.clearTable();
            if (g == 1) {
                controller.view.showResult(true,"Draw!", "50 Move Rule!");
            } else if (g == 2) {
                controller.view.showResult(true,"Draw!", "Stalemate!");
            } else if (g == 3) {
                controller.view.showResult(true,"Draw!", "This position has repeated 3 times!");
            } else if (g == 4) {
                controller.view.showResult(true,"Draw!", "Insufficient Material to Mate!");
            }
        } else if (ChessRules.isCheckmate(controller.position)) {
            controller.player.clearTable();
            // The side to move is the mated side, so if that is the human's side the human has
            // lost.
            if (controller.currentSide == controller.position.sideToMove) {
                controller.view.showResult(false,"You Lose!", null);
            }
            else {
                controller.view.showResult(true,"You Win!", null);
            }
        } else {
            // Continue play: human selects moves, or computer responds
            if (controller.currentSide == controller.position.sideToMove) {
                controller.selectedSquare = -1;
                controller.legalSquares = ChessRules.getLegalSquares(controller.position);
                controller.view.setLocked(true);
            } else {
                controller.scheduleComputerMove();
            }
        }
    }
}
