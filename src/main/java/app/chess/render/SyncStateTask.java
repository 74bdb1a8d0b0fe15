/*
 * Sets up the local turn without rebuilding the board. When the local colour matches the side to
 * move, it clears the selection, loads the legal squares and waits for input. It then restores
 * turnReady so queued messages continue.
 */
package app.chess.render;

import app.tables.ChessRules;

public class SyncStateTask implements Runnable {
    public final GameController controller;

    public SyncStateTask(GameController controller) {
        this.controller = controller;
    }

    public void run() {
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
