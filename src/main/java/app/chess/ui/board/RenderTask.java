/*
 * Rebuilds the renderer's piece lists from one packed 64-bit board state, then posts an
 * UnfinishedGameDialogTask to the host's UI handler. It first picks sprites by side, resets the
 * mill flag and clears overlays and both piece lists. Waiting pieces are then drawn at BoardLayout
 * start positions, and pieces on the board at their point positions.
 */
package app.chess.ui.board;

import app.game.gl.BoardLayout;
import gl.ColorPalette;
import gl.Sprite;

public class RenderTask implements Runnable {

    public final BoardController host;
    public final int side;
    public final long packedState;

    public RenderTask(BoardController host, int side, long packedState) {
        this.host = host;
        this.side = side;
        this.packedState = packedState;
    }

    @Override
    public void run() {
        MorrisRenderer r = host.renderer;
        int s = side;
        long p = packedState;
        // Side 1 gives this side the white sprite. The white counter and every whitePieces entry
        // use me, so for any other side value they show the black sprite.
        Sprite me = s == 1 ? r.whitePiece : r.blackPiece;
        Sprite opp = s == 1 ? r.blackPiece : r.whitePiece;
        r.whiteCounter.sprite = me;
        r.blackCounter.sprite = opp;
        r.millPending = false;
        r.overlays.clear();
        r.whitePieces.clear();
        r.blackPieces.clear();
        // packed state: counts in bits 28-31 and 60-63, occupied points in bits 0-23 and 32-55
        int wh = (int) ((0xf0000000L & p) >> 28);
        // The unsigned shift keeps the count between 0 and 15 even when bit 63 makes p negative.
        int bl = (int) (p >>> 60);
        for (int i = 0; i < wh; i++) {
            float[] pp = BoardLayout.startPosition(false, true, i);
            r.whitePieces.add(new MorrisRenderer.Piece(me, pp, new float[]{ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]}));
        }
        for (int i = 0; i < bl; i++) {
            float[] pp = BoardLayout.startPosition(false, false, i);
            r.blackPieces.add(new MorrisRenderer.Piece(opp, pp, new float[]{ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]}));
        }
        boolean[] white = new boolean[24];
        long bb = 0xffffffL & p;
        for (int i = 0; i < 24; i++) {
            // The lowest bit maps to point 23 and bit 23 to point 0, so the bit order is reversed.
            if ((bb & 1L) == 1L) white[23 - i] = true;
            bb >>= 1;
        }
        boolean[] black = new boolean[24];
        // The mask clears the sign bit, so this signed shift leaves bits 32-55 in bits 0-23.
        bb = (p & 0xffffff00000000L) >> 32;
        for (int i = 0; i < 24; i++) {
            if ((bb & 1L) == 1L) black[23 - i] = true;
            bb >>= 1;
        }
        for (int i = 0; i < 24; i++) {
            // A point flagged in both halves is drawn white only, because of the else-if.
            if (white[i]) {
                float[] pp = BoardLayout.positionAt(false, i);
                r.whitePieces.add(new MorrisRenderer.Piece(me, new float[]{pp[0], pp[1]}, new float[]{ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]}));
            } else if (black[i]) {
                float[] pp = BoardLayout.positionAt(false, i);
                r.blackPieces.add(new MorrisRenderer.Piece(opp, new float[]{pp[0], pp[1]}, new float[]{ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]}));
            }
        }
        // Runs only after all lists are rebuilt, so the dialog is posted once the pieces are in
        // place.
        host.uiHandler.post(new UnfinishedGameDialogTask(host));
    }
}
