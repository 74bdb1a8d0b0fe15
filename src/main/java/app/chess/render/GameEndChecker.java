/*
 * Decides what the local player sees after a move. ChessRules.getGameEndState yields a draw code,
 * and checkmate is tested only when that code is 0. Otherwise the selection is cleared, the legal
 * squares are recomputed and the renderer waits for a move. Every path finishes by setting
 * turnReady.
 */
package app.chess.render;

import app.tables.ChessRules;

public class GameEndChecker implements Runnable {
    public final GameController game;

    public GameEndChecker(GameController game) {
        this.game = game;
    }

    @Override
    public void run() {
        int statusCode = ChessRules.getGameEndState(game.engineState);
        // Codes 1 to 4 each pick a draw message. Any other nonzero code still sets gameEnded but
        // shows no result.
        if (statusCode != 0) {
            game.gameEnded = true;
            if (statusCode == 1)
                this.game.renderer.showResult(true, "Draw!", "50 Move Rule!");
            else if (statusCode == 2)
                this.game.renderer.showResult(true, "Draw!", "Stalemate!");
            else if (statusCode == 3)
                this.game.renderer.showResult(true, "Draw!", "This position has repeated 3 times!");
            else if (statusCode == 4)
                this.game.renderer.showResult(true, "Draw!", "Insufficient Material to Mate!");
        } else if (ChessRules.isCheckmate(game.engineState)) {
            game.gameEnded = true;
            game.renderer.showResult(false, "You Lose!", null);
        } else {
            game.selectedSquare = -1;
            game.legalMoves = ChessRules.getLegalSquares(game.engineState);
            game.renderer.setAwaitingMove(true);
        }
        game.inCheck = true;
        game.turnReady = true;
    }
}
