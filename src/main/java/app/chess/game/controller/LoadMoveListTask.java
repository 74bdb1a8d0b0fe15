/*
 * The move store undoes moves on the shared position itself and returns them as int arrays.
 */
package app.chess.game.controller;

import app.tables.ChessRules;

// Loads the move list and sends its first entry to the GL thread
public class LoadMoveListTask implements Runnable {
    private final GameController controller;
    public LoadMoveListTask(GameController controller) { this.controller = controller; }
    @Override
    public void run() {
        controller.moveHistory = controller.player.undoLastMoves(controller.position);
        // get(0) throws on an empty list, so this needs at least one undone move; element 2 of
        // that entry becomes the new lastMove.
        int[] move = controller.moveHistory.get(0);
        controller.lastMove = move[2];
        controller.view.glView.queueEvent(new PendingMoveTask(controller.view, move, ChessRules.getCapturedPieces(controller.position), ChessRules.getFlags(controller.position)));

    }
}
