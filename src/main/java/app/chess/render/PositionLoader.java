/*
 * Prepares the renderer to animate one move given as an encoded int. It resets the animation, fade
 * and highlight lists and stores the move, the history list and moveCount in the renderer. It then
 * decodes the origin and target squares, picks a duration from them, and gives the moving sprites
 * start and end positions. Castling also animates the rook. At the end, the undo button colour is
 * set from game.moveStalled, following the same rule the touch handler uses.
 */
package app.chess.render;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import gl.ColorPalette;

import java.util.List;

public class PositionLoader implements Runnable {
    public final List history;
    public final boolean playerMove;
    public final int encodedMove;
    public final int moveCount;
    public final GameSurfaceController owner;

    public PositionLoader(GameSurfaceController owner, boolean playerMove, int encodedMove, List history, int moveCount) {
        this.owner = owner;
        this.playerMove = playerMove;
        this.encodedMove = encodedMove;
        this.history = history;
        this.moveCount = moveCount;
    }

    @Override
    public void run() {
        ChessRenderer renderer = owner.renderer;
        // moveStartTime is stamped before any sprite is marked as animating.
        renderer.moveStartTime = System.currentTimeMillis();
        renderer.animatingSprites.clear();
        renderer.fadingSprites.clear();
        renderer.highlightedSprites.clear();
        renderer.pendingMove = encodedMove;
        renderer.hintMoves = history;
        renderer.selectedIndex = moveCount;
        renderer.setSelection(-1, null);
        renderer.updateHighlight(0);
        renderer.updateHintMarker(false);
        // Bits 6-11 hold the origin square, bits 0-5 the target square, 0xc000 marks castling
        int flags = encodedMove & 0xc000;
        int from = encodedMove >>> 6 & 0x3f;
        int to = encodedMove & 0x3f;
        int tableValue = ChessRules.moveTable[from][to];
        // Castling passes the fixed value 2 to BoardGeometry.timeLimit; every other move passes
        // the moveTable entry for its origin and target pair.
        renderer.animDuration = BoardGeometry.timeLimit(flags == 0xc000 ? 2 : tableValue);
        if (playerMove) {
            // playerMove picks the lookup: findWhiteAt when true, findBlackAt when false.
            // Positions in both branches use renderer.playerSide.
            ChessRenderer.Sprite piece = renderer.findWhiteAt(from);
            renderer.animatingSprites.add(piece);
            piece.animating = true;
            piece.startPosition = BoardGeometry.squareCenter(from, renderer.playerSide);
            // For castling, the target field holds the rook's square. Example: 0xC107 gives origin
            // 4 and target 7, so the king ends on 6 and the sprite found on 7 moves to 5.
            // Likewise, 0xC100 sends the king to 2 and the sprite on 0 to 3.
            if (flags == 0xc000) {
                // Castling: the king moves two squares and the rook lands beside it
                if (to > from) {
                    piece.endPosition = BoardGeometry.squareCenter(from + 2, renderer.playerSide);
                    ChessRenderer.Sprite rook = renderer.findWhiteAt(to);
                    renderer.animatingSprites.add(rook);
                    rook.animating = true;
                    rook.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
                    rook.endPosition = BoardGeometry.squareCenter(from + 1, renderer.playerSide);
                } else {
                    piece.endPosition = BoardGeometry.squareCenter(from - 2, renderer.playerSide);
                    ChessRenderer.Sprite rook = renderer.findWhiteAt(to);
                    renderer.animatingSprites.add(rook);
                    rook.animating = true;
                    rook.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
                    rook.endPosition = BoardGeometry.squareCenter(from - 1, renderer.playerSide);
                }
            } else {
                piece.endPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
            }
        } else {
            // Mirrors the branch above, with sprites found through findBlackAt.
            ChessRenderer.Sprite piece = renderer.findBlackAt(from);
            renderer.animatingSprites.add(piece);
            piece.animating = true;
            piece.startPosition = BoardGeometry.squareCenter(from, renderer.playerSide);
            if (flags == 0xc000) {
                if (to > from) {
                    piece.endPosition = BoardGeometry.squareCenter(from + 2, renderer.playerSide);
                    ChessRenderer.Sprite rook = renderer.findBlackAt(to);
                    renderer.animatingSprites.add(rook);
                    rook.animating = true;
                    rook.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
                    rook.endPosition = BoardGeometry.squareCenter(from + 1, renderer.playerSide);
                } else {
                    piece.endPosition = BoardGeometry.squareCenter(from - 2, renderer.playerSide);
                    ChessRenderer.Sprite rook = renderer.findBlackAt(to);
                    renderer.animatingSprites.add(rook);
                    rook.animating = true;
                    rook.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
                    rook.endPosition = BoardGeometry.squareCenter(from - 1, renderer.playerSide);
                }
            } else {
                piece.endPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
            }
        }
        // Dims the undo button unless moveStalled is set, in which case it shows white.
        if (owner.game.moveStalled)
            owner.renderer.undoButton.color = ColorPalette.WHITE;
        else
            owner.renderer.undoButton.color = ColorPalette.DIM;
    }
}
