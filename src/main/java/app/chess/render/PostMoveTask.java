/*
 * Undoes the newest move in moveHistory on the engine, then queues a MoveTask with 2 or 1 by
 * whether the player's side is now to move, that move, the move before it and the piece now on its
 * target square, and shifts moveHistory back one slot.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Changes move history and updates board display
**/
public class PostMoveTask implements Runnable {
    public final GameController board;

    public PostMoveTask(GameController board) {
        this.board = board;
    }

    @Override
    public void run() {
        board.engineState.undoMove(board.moveHistory[1]);

        int targetSquare = board.moveHistory[1] & 0x3F;

        board.renderer.surface.queueEvent(
            new MoveTask(board.renderer, new int[] {(board.playerColor == board.engineState.sideToMove) ? 2 : 1, board.moveHistory[1], board.moveHistory[0], board.engineState.squares[targetSquare]}, ChessRules.getCapturedPieces(board.engineState), ChessRules.getFlags(board.engineState)));

        board.moveHistory[1] = board.moveHistory[0];
    }
}
