/*
 * Redraws a NetworkGameController's board for the local side and starts the next turn, keeping
 * game state as is. When the local side is to move, it clears the selection and opens input with
 * the legal squares; turnPending is then set so the read loop can dispatch the next message.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Redraws the board and sets up the next turn
**/
public class NextMoveTask implements Runnable {
    public final NetworkGameController controller;

    public NextMoveTask(NetworkGameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.view.glView.queueEvent(new BoardOrienter(controller.view, controller.localPlayer, ChessRules.getPieceCodes(controller.board)));

        if(controller.localPlayer == controller.board.sideToMove) {
            controller.waitingForRemote = true;
            controller.selectedSquare = -1;
            controller.selectionActive = false;
            controller.highlightedSquares = ChessRules.getLegalSquares(controller.board);
            controller.view.setInputEnabled(true);
        } else {
            controller.waitingForRemote = false;
        }

        controller.turnPending = true;
    }
}
