/*
 * Restarts play on the controller: it clears the end and promotion flags, builds a fresh board and
 * move history, and restarts the view. If the local colour is to move, it sets inCheck, clears the
 * selection, loads the legal squares and makes the view await a move. Last, it sets turnReady so
 * the message reader resumes.
 */
package app.chess.render;

import app.tables.ChessRules;

public class ResetGameTask implements Runnable {
    public final GameController controller;

    public ResetGameTask(GameController controller) {
        this.controller = controller;
    }

    public void run() {
        controller.gameEnded = false;
        controller.promotionPending = false;
        controller.engineState = ChessRules.newBoard();
        controller.moveHistory = new int[]{0, 0};
        controller.renderer.startGame(controller.playerNames, controller.playerColor, ChessRules.getPieceCodes(controller.engineState));
        if (controller.playerColor == controller.engineState.sideToMove) {
            controller.inCheck = true;
            controller.selectedSquare = -1;
            controller.selectionActive = false;
            controller.legalMoves = ChessRules.getLegalSquares(controller.engineState);
            controller.renderer.setAwaitingMove(true);
        } else {
            controller.inCheck = false;
        }
        controller.turnReady = true;
    }
}
