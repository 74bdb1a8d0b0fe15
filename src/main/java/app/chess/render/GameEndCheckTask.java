/*
 * Runs after a move on a GameController to decide what happens next, doing nothing while a move is
 * in progress. With inCheck set it only queues a TimestampTask; with retryPending set it ends the
 * game on a draw or checkmate, or else reopens input with fresh legal squares, and then sets
 * inCheck; otherwise it marks turnReady.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Checks if game has ended
**/
public class GameEndCheckTask implements Runnable {
    public final GameController board;

    public GameEndCheckTask(GameController board) {
        this.board = board;
    }

    @Override
    public void run() {
        if(board.moveInProgress) {
            return;
        }

        if(board.inCheck) {
            board.renderer.surface.queueEvent(new TimestampTask(board.renderer));
        } else {
            if(board.retryPending) {
                // Codes 1 to 4 pick the four draw messages; zero means play goes on.
                int gameState = ChessRules.getGameEndState(board.engineState);
                if(gameState != 0) {
                    board.gameEnded = true;
                    if(gameState == 1) {
                        board.renderer.showResult(true, "Draw!", "50 Move Rule!");
                    } else if(gameState == 2) {
                        board.renderer.showResult(true, "Draw!", "Stalemate!");
                    } else if(gameState == 3) {
                        board.renderer.showResult(true, "Draw!", "This position has repeated 3 times!");
                    } else if(gameState == 4) {
                        board.renderer.showResult(true, "Draw!", "Insufficient Material to Mate!");
                    }
                } else if(ChessRules.isCheckmate(board.engineState)) {
                    board.gameEnded = true;
                    board.renderer.showResult(false, "You Lose!", null);
                } else {
                    board.selectedSquare = -1;
                    board.legalMoves = ChessRules.getLegalSquares(board.engineState);
                    board.renderer.setAwaitingMove(true);
                }

                // Set after each check in this branch, so a later run takes the TimestampTask
                // path.
                board.inCheck = true;
            } else {
                board.turnReady = true;
            }
        }
    }
}
