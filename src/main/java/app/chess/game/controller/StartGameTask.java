/*
 * Resets the shared board and last move, redraws the view, then starts whichever side is to move.
 * currentSide and the stored moves are left as they are, so the human keeps the same side.
 * WaitForPlayerTask differs here, because its new-game path also clears the stored moves and
 * resets the side.
 */
package app.chess.game.controller;

import app.tables.ChessRules;

import java.util.ArrayList;

// Starts a new match
public class StartGameTask implements Runnable {
    private final GameController controller;
    public StartGameTask(GameController controller) { this.controller = controller; }
    @Override
    public void run() {
        controller.position = ChessRules.newBoard();
        controller.lastMove = 0;
        // restoreGame gets empty from/to highlight lists, unlike the replay path in
        // WaitForPlayerTask, which fills them from stored moves.
        controller.view.restoreGame(
                controller.currentSide,
                ChessRules.getPieceCodes(controller.position),
                controller.lastMove,
                new ArrayList<>(),
                new ArrayList<>(),
                ChessRules.getCapturedPieces(controller.position),
                ChessRules.getFlags(controller.position)
        );

        // If it’s the human’s turn, show legal moves; otherwise trigger computer move
        if (controller.currentSide == controller.position.sideToMove) {
            controller.selectedSquare = -1;
            controller.dragging = false;
            controller.legalSquares = ChessRules.getLegalSquares(controller.position);
            controller.view.setLocked(true);
        } else {
            controller.scheduleComputerMove();
        }
    }
}
