/*
 * Checks a NetworkGameController's board for a finished game after a move: a nonzero end state
 * ends it with the matching draw message, checkmate ends it as a loss, and otherwise the selection
 * is cleared and input reopened with the legal squares. Whatever the outcome, it sets
 * waitingForRemote and turnPending, and turnPending is what lets the controller's read loop
 * dispatch its next message.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Displays the final result of the game
**/
public class GameOverTask implements Runnable {
    public final NetworkGameController controller;

    public GameOverTask(NetworkGameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {

        int gameState = ChessRules.getGameEndState(controller.board);
        if(gameState != 0) {
            controller.gameEnded = true;
            if(gameState == 1) {
                controller.view.showGameOver(true, "Draw!", "50 Move Rule!");
            } else if(gameState == 2) {
                controller.view.showGameOver(true, "Draw!", "Stalemate!");
            } else if(gameState == 3) {
                controller.view.showGameOver(true, "Draw!", "This position has repeated 3 times!");
            } else if(gameState == 4) {
                controller.view.showGameOver(true, "Draw!", "Insufficient Material to Mate!");
            }
        } else if(ChessRules.isCheckmate(controller.board)) {
            controller.gameEnded = true;
            controller.view.showGameOver(false, "You Lose!", null);
        } else {
            controller.selectedSquare = -1;
            controller.highlightedSquares = ChessRules.getLegalSquares(controller.board);
            controller.view.setInputEnabled(true);
        }

        controller.waitingForRemote = true;
        controller.turnPending = true;
    }
}
