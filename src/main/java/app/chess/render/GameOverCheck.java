/*
 * Checks the board after a move. End states 1 to 4 each show a draw with its reason, and checkmate
 * shows a win. Otherwise, a CPU opponent's move is posted to the game handler. turnPending is set
 * in every case.
 */
package app.chess.render;

import app.tables.ChessRules;

public class GameOverCheck implements Runnable {
    public final NetworkGameController game;

    public GameOverCheck(NetworkGameController game) {
        this.game = game;
    }

    public void run() {
        int gameOverType = ChessRules.getGameEndState(game.board);
        // A nonzero state outside 1 to 4 still sets gameEnded but shows no dialog.
        if (gameOverType != 0) {
            game.gameEnded = true;
            if (gameOverType == 1) {
                game.view.showGameOver(true, "Draw!", "50 Move Rule!");
            } else if (gameOverType == 2) {
                game.view.showGameOver(true, "Draw!", "Stalemate!");
            } else if (gameOverType == 3) {
                game.view.showGameOver(true, "Draw!", "This position has repeated 3 times!");
            } else if (gameOverType == 4) {
                game.view.showGameOver(true, "Draw!", "Insufficient Material to Mate!");
            }
        } else if (ChessRules.isCheckmate(game.board)) {
            game.gameEnded = true;
            game.view.showGameOver(true, "You Win!", null);
        } else if (game.secondPlayerIsCpu) {
            game.handler.post(new ComputerMoveTask2(game));
        }
        game.turnPending = true;
    }
}
