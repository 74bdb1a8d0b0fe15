/*
 * Resets a NetworkGameController for a fresh game: new board, empty move history and the board
 * drawn for the local side. If the local player moves first, input opens with that side's legal
 * squares and waitingForRemote is set; otherwise it is cleared. turnPending is set last, which
 * releases the read loop's next message.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Starts new game process
**/
public class NewGameTask implements Runnable {
    public final NetworkGameController controller;

    public NewGameTask(NetworkGameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.gameEnded = false;
        controller.moveStalled = false;
        controller.board = ChessRules.newBoard();

        controller.lastMoveSquares = new int[] {0, 0};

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
