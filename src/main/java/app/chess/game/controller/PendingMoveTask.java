/*
 * Defers a move animation until no piece is still animating. It scans the upper and then the lower
 * pieces for a set moved flag. If none is found, it calls BoardRenderer.animateMove with
 * moveData[0] == 2 as the flag and entries 1 to 3 as the rest. Otherwise it waits 20 ms on the
 * main handler and queues a fresh copy back onto the GL thread, so every check runs on the
 * renderer's thread.
 */
package app.chess.game.controller;

import java.util.List;

public class PendingMoveTask implements Runnable {
    public final GameBoardScreen screen;
    public final int[] moveData;
    public final List highlights;
    public final int mode;

    public PendingMoveTask(GameBoardScreen screen, int[] moveData, List highlights, int mode) {
        this.screen = screen;
        this.moveData = moveData;
        this.highlights = highlights;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Starts true and turns false at the first piece found still moving; the lower set is
        // scanned only if the upper set is clear.
        boolean movesDone = true;
        for (BoardRenderer.Piece piece : screen.renderer.upperPieces) {
            if (piece.moved) {
                movesDone = false;
                break;
            }
        }
        if (movesDone) {
            for (BoardRenderer.Piece piece : screen.renderer.lowerPieces) {
                if (piece.moved) {
                    movesDone = false;
                    break;
                }
            }
        }
        if (movesDone)
            screen.renderer.animateMove(moveData[0] == 2, moveData[1], moveData[2], moveData[3], highlights, mode);
        // retry shortly while pieces are still moving
        else screen.mainHandler.postDelayed(new Runnable() { @Override public void run() {
            // Requeued through glView rather than run on the main thread, because it reads and
            // changes renderer state.
            screen.glView.queueEvent(new PendingMoveTask(screen, moveData, highlights, mode));
        } }, 20);
    }
}
