/*
 * Shows a chosen square and its targets. It clears highlight and alpha on the white pieces, adds a
 * whiteRing overlay in SELECTED at square and one in TARGET for each index in squares, and then
 * enables touch. The rings stay until overlays is cleared, as applyMove, showHighlights,
 * processPendingMove and ResetBoardTask do.
 */
package app.chess.ui.board;

import app.game.gl.BoardLayout;
import gl.ColorPalette;

import java.util.List;

public class ShowMovesTask implements Runnable {

    public final BoardController board;
    public final int square;
    public final List squares;

    public ShowMovesTask(BoardController board, int square, List squares) {
        this.board = board;
        this.square = square;
        this.squares = squares;
    }

    @Override
    public void run() {
        MorrisRenderer renderer = board.renderer;
        int square = this.square;
        List list = this.squares;

        for (MorrisRenderer.Piece x : renderer.whitePieces ) {
            x.highlighted = false;
            x.color [3] = 1;
        }

        float[] src = BoardLayout.positionAt(false, square);

        MorrisRenderer.Piece p =
                new MorrisRenderer.Piece(renderer.whiteRing, src, ColorPalette.SELECTED);

        renderer.overlays.add (p);

        for (Object x : list) {

            // Elements of the raw list are cast to Integer, so any other element type throws
            // ClassCastException here.
            src = BoardLayout.positionAt(false, (Integer) x);

            p = new MorrisRenderer.Piece(renderer.whiteRing, src, ColorPalette.TARGET);

            renderer.overlays.add(p);
        }

        board.setTouchEnabled(true);
    }
}
