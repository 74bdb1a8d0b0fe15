/*
 * Also lifts the busy flag and recomputes the squares holding movable pieces, so the next tap
 * starts from a fresh first selection.
 */
package app.chess.game.controller;

import app.tables.ChessRules;

// Clears any selected square.
public class ClearSelectionTask implements Runnable {
    private final GameController controller;
    public ClearSelectionTask(GameController controller) { this.controller = controller; }
    @Override
    public void run() {
        controller.busy = false;
        controller.selectedSquare = -1;
        controller.dragging = false;
        controller.legalSquares = ChessRules.getLegalSquares(controller.position);
        controller.view.setLocked(true);
    }
}
