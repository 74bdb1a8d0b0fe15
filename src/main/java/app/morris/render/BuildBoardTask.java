/*
 * Rebuilds the renderer's two piece lists from scratch for the given side. It picks a texture for
 * each list, giving the reserve sprites the same textures, and clears the mill flag and every
 * sprite list. It then creates one piece per start slot in each list with its own opaque white
 * tint.
 */
package app.morris.render;

import app.game.gl.BoardLayout;
import app.morris.render.MorrisRenderer.Piece;
import gl.ColorPalette;
import gl.Sprite;
import java.util.List;

public class BuildBoardTask implements Runnable {

    public final BoardView host;
    public final int side;

    public BuildBoardTask(BoardView host, int side) {
        this.host = host;
        this.side = side;
    }

    @Override
    public void run() {
        MorrisRenderer r = host.rend;
        int side = this.side;

        Sprite whiteTextureLocal;
        // When side is 1, whiteSprites get whitePieceTexture and blackSprites get
        // blackPieceTexture; any other value, such as 0 or 2, swaps the two.
        if (side == 1) {
            whiteTextureLocal = r.whitePieceTexture;
        } else {
            whiteTextureLocal = r.blackPieceTexture;
        }
        Sprite blackTextureLocal;
        if (side == 1) {
            blackTextureLocal = r.blackPieceTexture;
        } else {
            blackTextureLocal = r.whitePieceTexture;
        }

        r.whiteReserve.texture = whiteTextureLocal;
        r.blackReserve.texture = blackTextureLocal;
        r.millActive = false;
        // The lists are emptied before the loop, so running the task again rebuilds them instead
        // of appending a second set of pieces.
        r.extraSprites.clear();
        r.whiteSprites.clear();
        r.blackSprites.clear();

        int count;
        // With twelveMorris each list gets 12 pieces, otherwise 9, so 18 pieces in all for the
        // nine-piece game.
        if (r.twelveMorris) {
            count = 12;
        } else {
            count = 9;
        }

        for (int i = 0; i < count; i++) {
            float[] wp = BoardLayout.startPosition(false, true, i);
            List<Piece> white = r.whiteSprites;
            // A new array is built for each piece, so ColorPalette.WHITE itself is never handed to
            // the Piece constructor.
            float[] whiteColor = new float[]{
                    ColorPalette.WHITE[0],
                    ColorPalette.WHITE[1],
                    ColorPalette.WHITE[2],
                    ColorPalette.WHITE[3]
            };
            white.add(new Piece(whiteTextureLocal, wp, whiteColor));

            float[] bp = BoardLayout.startPosition(false, false, i);
            List<Piece> black = r.blackSprites;
            float[] blackColor = new float[]{
                    ColorPalette.WHITE[0],
                    ColorPalette.WHITE[1],
                    ColorPalette.WHITE[2],
                    ColorPalette.WHITE[3]
            };
            black.add(new Piece(blackTextureLocal, bp, blackColor));
        }
    }
}
