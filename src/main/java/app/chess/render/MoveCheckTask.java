/*
 * Handles one tap on a square during a GameController's turn, ignoring taps while a move is in
 * progress. A first tap on a square in legalMoves selects it and highlights its targets; a tap on
 * a highlighted target validates the move, and a promotion waits for one more tap that picks the
 * piece. A finished move is sent as a type 2 GameMessage before makeMove plays it; any miss clears
 * the selection and reopens input.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Checks if player's move is valid
**/
public class MoveCheckTask implements Runnable {
    public final GameController board;
    public final int targetSquare;

    public MoveCheckTask(GameController board, int targetSquare) {
        this.board = board;
        this.targetSquare = targetSquare;
    }

    @Override
    public void run() {
        if(board.moveInProgress) {
            return;
        }

        if(board.selectedSquare == -1) {
            if(board.legalMoves.contains(targetSquare)) {
                board.selectedSquare = targetSquare;
                board.selectionActive = false;
                board.highlightedSquares = ChessRules.getTargetSquares(board.engineState, targetSquare);
                board.renderer.surface.queueEvent(new HighlightTask(board.renderer, board.selectedSquare, board.highlightedSquares));
            } else {
                // Not a movable square: nothing is selected and input is reopened.
                board.renderer.setAwaitingMove(true);
            }
        } else {
            if(board.selectionActive) {
                board.selectionActive = false;
                board.renderer.showMoveHints(-1, true);
                // The promotion is resolved from this tap plus the stored selection and target;
                // zero means the choice did not form a move.
                int moveFlags = ChessRules.tryMove(board.playerColor, targetSquare, board.selectedSquare, board.pendingIndex);
                if (moveFlags != 0) {
                    board.renderer.setAwaitingMove(false);
                    board.sendMessage(new GameMessage(2, null, -1, moveFlags));
                    board.promotionPending = true;
                    board.makeMove(true, moveFlags);
                } else {
                    board.selectedSquare = -1;
                    board.renderer.setAwaitingMove(true);
                }
            } else {
                if (board.highlightedSquares.contains(targetSquare)) {
                    int moveFlags = ChessRules.validateMove(board.engineState, board.selectedSquare, targetSquare);
                    // A promotion needs the piece choice before it can be played
                    if ((moveFlags & 0xC000) == 0x4000) {
                        board.selectionActive = true;
                        board.pendingIndex = targetSquare;
                        // The hint flag is true when the target lies exactly 8 squares from the
                        // source, for example 52 to 60.
                        board.renderer.showMoveHints(targetSquare, (targetSquare - board.selectedSquare) == 8 || (board.selectedSquare - targetSquare) == 8);
                    } else {
                        board.renderer.setAwaitingMove(false);
                        board.sendMessage(new GameMessage(2, null, -1, moveFlags));
                        board.promotionPending = true;
                        board.makeMove(true, moveFlags);
                    }
                } else {
                    // A tap outside the targets drops the selection, hides hints and highlights
                    // and waits for a new first tap.
                    board.selectedSquare = -1;
                    board.selectionActive = false;
                    board.renderer.showMoveHints(-1, true);
                    board.renderer.surface.queueEvent(new HighlightTask(board.renderer, -1, null));
                    board.renderer.setAwaitingMove(true);
                }
            }
        }
    }
}
