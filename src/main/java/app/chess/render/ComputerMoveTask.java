/*
 * Computes the engine's move at search depth 3 and plays it on the GameController as not the
 * player's own, unless a move is already in progress.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Generates the computer's best move
**/
public class ComputerMoveTask implements Runnable {
    public final GameController board;

    public ComputerMoveTask(GameController board) {
        this.board = board;
    }

    @Override
    public void run() {
        if(board.moveInProgress) {
            return;
        }

        // Search depth 3
        int moveEncoded = ChessRules.computeBestMove(board.engineState, 3);

        board.makeMove(false, moveEncoded);
    }
}
