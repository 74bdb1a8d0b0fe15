/*
 * Ends a move on a GameController: clears moveInProgress, then either reopens input with fresh
 * legal squares when the player's color is to move, or marks turnReady for the other side.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Determines turn to switch to
**/
public class TurnSwitchTask implements Runnable {
    public final GameController board;

    public TurnSwitchTask(GameController board) {
        this.board = board;
    }

    @Override
    public void run() {
        board.moveInProgress = false;
        if(board.playerColor == board.engineState.sideToMove) {
            board.selectedSquare = -1;
            board.legalMoves = ChessRules.getLegalSquares(board.engineState);
            board.renderer.setAwaitingMove(true);
        } else {
            board.turnReady = true;
        }
    }
}
