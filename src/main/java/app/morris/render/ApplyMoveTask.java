/*
 * Runnable that hands a two-entry move to the session's algorithm via canMove, records both
 * entries through recordMove, then asks the session's view to select those pieces.
 */
package app.morris.render;

public class ApplyMoveTask implements Runnable {
    public final GameSession controller;
    public final int[] move;
    public ApplyMoveTask(GameSession controller, int[] move) {
        this.controller = controller;
        this.move = move;
    }
    @Override
    public void run() {
        controller.algorithm.canMove(move);
        controller.recordMove(1, 1, move[0], move[1]);
        controller.view.selectPieces(false, move);
    }
}
