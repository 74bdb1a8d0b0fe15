/*
 * Starts the fade-out of the piece at board index square in the white or black list, then sets the
 * undo button colour from game.canMove(). For the black side, it first clears highlight and
 * restores full alpha on every black piece.
 */
package app.chess.ui.board;

import app.game.gl.BoardLayout;
import gl.ColorPalette;

public class HighlightTask implements Runnable {

    public final BoardController board;
    public final boolean whiteSide;
    public final int square;

    public HighlightTask(BoardController board,
                           boolean whiteSide, int square) {
        this.board = board;
        this.whiteSide = whiteSide;
        this.square = square;
    }

    @Override
    public void run() {
        MorrisRenderer r = board.renderer;

        r.animStartTime = System.currentTimeMillis();

        MorrisRenderer.Piece p = null;

        if (whiteSide) {
            float[] src = BoardLayout.positionAt(false, square);

            p = MorrisRenderer.findPiece (r.whitePieces, src);

        } else {

            float[] src = BoardLayout.positionAt(false, square);

            p = MorrisRenderer.findPiece (r.blackPieces, src);
            for (MorrisRenderer.Piece x : r.blackPieces) {
                x.highlighted = false;
                x.color[3] = 1;
            }
        }

        // A set fadingOut flag makes processPendingMove wait until this fade has ended.
        p.fadingOut = true;

        if (board.game.canMove())
            board.renderer.undoButton.color = ColorPalette.WHITE;
        else
            board.renderer.undoButton.color = ColorPalette.DIM;
    }
}
