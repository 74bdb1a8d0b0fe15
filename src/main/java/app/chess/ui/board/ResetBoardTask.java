/*
 * Lays out a fresh set of pieces for both sides in their reserve positions: 12 per side when the
 * renderer's twelveMen is set, otherwise 9. startSide 1 gives the white list the white sprite and
 * the black list the black sprite; any other value swaps them, and the counters follow.
 * millPending and overlays are cleared so processPendingMove does not wait on state from before
 * the reset.
 */
package app.chess.ui.board;

import app.game.gl.BoardLayout;
import gl.ColorPalette;
import gl.Sprite;

public class ResetBoardTask implements Runnable{

    public final BoardController board;
    public final int startSide;

    public ResetBoardTask(BoardController board, int startSide) {
        this.board = board;
        this.startSide = startSide;
    }

    @Override
    public void run() {
        MorrisRenderer r = board.renderer;
        int startSide = this.startSide;

        Sprite white = startSide == 1 ? r.whitePiece : r.blackPiece;
        Sprite black = startSide == 1 ? r.blackPiece : r.whitePiece;

        r.whiteCounter.sprite = white;
        r.blackCounter.sprite = black;
        r.millPending = false;
        r.overlays.clear();
        r.whitePieces.clear();
        r.blackPieces.clear();

        int pieces = r.twelveMen ? 12 : 9;

        // Piece i of each side goes to reserve slot i, the numbering processPendingMove reuses
        // when it sends a piece back.
        for (int i = 0; i < pieces; i++) {

            // Each piece gets its own colour array, so alpha edits on one piece stay local to it.
            r.whitePieces.add(new MorrisRenderer.Piece(
                    white, BoardLayout.startPosition(
                            false,
                            true, i),
                    new float[] {
                            ColorPalette.WHITE[0],
                            ColorPalette.WHITE[1],
                            ColorPalette.WHITE[2],
                            ColorPalette.WHITE[3]
                    }));

            r.blackPieces.add(new MorrisRenderer.Piece(
                    black, BoardLayout.startPosition(
                            false,
                            false, i),
                    new float[] {
                            ColorPalette.WHITE[0],
                            ColorPalette.WHITE[1],
                            ColorPalette.WHITE[2],
                            ColorPalette.WHITE[3]
                    }));
        }
    }
}
