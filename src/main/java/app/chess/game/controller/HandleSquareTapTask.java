/*
 * Handles one tap on a board square as a state machine over selectedSquare and dragging. A first
 * tap selects a movable piece. A second tap on a target square either makes the move or, for a
 * flagged move, stores the target in dragTarget and waits for a further tap. Each completed move
 * goes through makeMove with player type 2 and then to the view. Any other tap resets the
 * selection and waits for a new first tap.
 */
package app.chess.game.controller;

import app.tables.ChessRules;

public class HandleSquareTapTask implements Runnable {
    private final GameController controller;
    private final int square;
    public HandleSquareTapTask(GameController controller, int square) { this.controller = controller; this.square = square; }
    @Override
    public void run() {
        if (controller.busy) return;
        // -1 means nothing is selected yet.
        if (controller.selectedSquare == -1) {
            // First tap: select a movable piece
            if (controller.legalSquares.contains(square)) {
                controller.selectedSquare = square;
                controller.dragging = false;
                controller.targetSquares = ChessRules.getTargetSquares(controller.position, controller.selectedSquare);
                controller.view.glView.queueEvent(
                        new ClearSelectionTask2(controller.view, controller.selectedSquare, controller.targetSquares));
            } else {
                controller.view.setLocked(true);
            }
        } else {
            // dragging is true only after a flagged move has been stored in the branch below.
            if (controller.dragging) {
                // Follow-up tap: clear the prompt and try the pending move
                controller.dragging = false;
                controller.view.highlightMoves(-1, true);
                // tryMove combines this tap with the stored selected and target squares; a result
                // of 0 means no move, which drops the selection.
                int move = ChessRules.tryMove(controller.currentSide, square, controller.selectedSquare, controller.dragTarget);
                if (move != 0) {
                    controller.view.setLocked(false);
                    controller.makeMove(2, move);
                    controller.view.applyMove(true, move, ChessRules.getCapturedPieces(controller.position), ChessRules.getFlags(controller.position));
                } else {
                    controller.selectedSquare = -1;
                    controller.view.setLocked(true);
                }
            } else {
                if (controller.targetSquares.contains(square)) {
                    int m = ChessRules.validateMove(controller.position, controller.selectedSquare, square);
                    // Tests the top two bits of the result: only the pattern 01 (0x4000) is
                    // flagged. For example, 0x4A34 waits, while 0xCA34 and 0x0A34 are made at
                    // once.
                    if ((0xc000 & m) == 16384) {
                        // Flagged move: wait for a further tap before making it
                        controller.dragging = true;
                        controller.dragTarget = square;
                        // The second argument is true when target and selection are exactly 8
                        // squares apart in either direction, for example 52 and 60.
                        controller.view.highlightMoves(square, (square - controller.selectedSquare == 8 || controller.selectedSquare - square == 8));
                    } else {
                        controller.view.setLocked(false);
                        controller.makeMove(2, m);
                        controller.view.applyMove(true, m, ChessRules.getCapturedPieces(controller.position), ChessRules.getFlags(controller.position));
                    }
                } else {
                    // Tapping invalid target: clear any active selection
                    controller.selectedSquare = -1;
                    controller.dragging = false;
                    controller.view.highlightMoves(-1, true);
                    controller.view.glView.queueEvent(new ClearSelectionTask2(controller.view, -1, null));
                    controller.view.setLocked(true);
                }
            }
        }
    }
}
