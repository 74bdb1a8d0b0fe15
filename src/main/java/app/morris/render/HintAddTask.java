/*
 * Marks a selected point and its target points with ring sprites. It first stops pulsing on every
 * white-list piece and sets transform[3] to 1. It then adds a SELECTED ring at index and a TARGET
 * ring for each entry of indices, and flags the selection as pending.
 */
package app.morris.render;

import app.game.gl.BoardLayout;
import app.morris.render.MorrisRenderer.Piece;
import gl.ColorPalette;
import java.util.List;

public class HintAddTask implements Runnable {

    public final BoardView host;
    public final int index;
    public final List indices;

    public HintAddTask(BoardView host, int index, List indices) {
        this.host = host;
        this.index = index;
        this.indices = indices;
    }

    @Override
    public void run() {
        MorrisRenderer r = host.rend;
        int index = this.index;
        List indices = this.indices;
        for (Piece p : r.whiteSprites) {
            p.pulsing = false;
            p.transform[3] = 1.0f;
        }
        float[] pos = BoardLayout.positionAt(false, index);
        r.extraSprites.add(new Piece(r.whiteRingTexture, pos, ColorPalette.SELECTED));
        // The list is raw, so each entry is cast to Integer; any other element type throws
        // ClassCastException.
        for (Object o : indices) {
            int moveIndex = (Integer) o;
            float[] movePos = BoardLayout.positionAt(false, moveIndex);
            // Rings stay in extraSprites until that list is cleared, as BuildBoardTask and
            // TouchDispatchTask do.
            r.extraSprites.add(new Piece(r.whiteRingTexture, movePos, ColorPalette.TARGET));
        }
        host.setSelectionPending(true);
    }
}
