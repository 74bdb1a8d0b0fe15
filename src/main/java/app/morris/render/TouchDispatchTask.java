/*
 * Plays one recorded action on the renderer's sprites. If the renderer cannot take input yet, a
 * fresh task is reposted through the handler. Otherwise it clears mill and extra sprites, resets
 * the flags of every piece and stamps millStartTime. It then moves an existing piece or places a
 * new one in the list chosen by action[0]. A missing source piece or an occupied target calls
 * listener.undoMove() and stops.
 */
package app.morris.render;

import math.LayoutUtils;
import app.game.gl.BoardLayout;
import app.morris.render.MorrisRenderer.Piece;
import gl.ColorPalette;
import gl.Sprite;

public class TouchDispatchTask implements Runnable {

    public final BoardView host;

    public TouchDispatchTask(BoardView host) {
        this.host = host;
    }

    @Override
    public void run() {
        // Renderer not ready yet: queue this task on the GL thread again after 20 ms.
        if (!host.rend.canAcceptInput()) {
            // Each retry builds a new task and the wait repeats every 20 ms with no limit until
            // canAcceptInput() returns true.
            host.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    host.glView.queueEvent(new TouchDispatchTask(host));
                }
            }, 20L);
            return;
        }

        MorrisRenderer r = host.rend;
        // The code below reads action[0] as the list selector, action[1] == 1 as a move of an
        // existing piece, action[2] as the destination (-1 meaning a reserve slot) and action[3]
        // as the source.
        int[] action = (int[]) LayoutUtils.elementFromEnd(host.session.actions, 1);
        r.millActive = false;
        r.extraSprites.clear();
        // Both lists are reset so that pulsing or highlight left from a selection does not carry
        // into the new animation.
        for (Piece p : r.whiteSprites) {
            p.pulsing = false;
            p.highlighted = false;
            p.transform[3] = 1.0f;
        }
        for (Piece p : r.blackSprites) {
            p.pulsing = false;
            p.highlighted = false;
            p.transform[3] = 1.0f;
        }
        // Stamped before the branch, so it is set even on the undo paths.
        r.millStartTime = System.currentTimeMillis();

        // With action[0] equal to 2, a move takes a piece from whiteSprites and a placement adds
        // to blackSprites; any other value mirrors the two lists.
        if (action[0] == 2) {
            if (action[1] == 1) {
                float[] src = BoardLayout.positionAt(false, action[3]);
                Piece found = MorrisRenderer.findPieceAt(r.whiteSprites, src);
                if (found == null) {
                    // The reset above has already been applied when the undo is requested.
                    r.listener.undoMove();
                    return;
                }
                found.vanishing = true;
                // startPosition is a separate two-element copy of position.
                found.startPosition = new float[]{found.position[0], found.position[1]};
                if (action[2] == -1) {
                    // The reserve slot equals the number of white-list pieces lying below y = -1,
                    // the found piece included if it is there; with three such pieces it goes to
                    // slot 3.
                    int idx = 0;
                    for (Piece p : r.whiteSprites) {
                        if (p.position[1] < -1.0f) idx++;
                    }
                    found.targetPosition = BoardLayout.startPosition(false, true, idx);
                } else {
                    found.targetPosition = BoardLayout.positionAt(false, action[2]);
                }
            } else {
                float[] dst = BoardLayout.positionAt(false, action[2]);
                // Occupancy is checked only in the list that receives the new piece.
                Piece occupant = MorrisRenderer.findPieceAt(r.blackSprites, dst);
                if (occupant != null) {
                    r.listener.undoMove();
                    return;
                }
                Sprite pieceTexture;
                // Player 1 places blackPieceTexture in this branch and whitePieceTexture in the
                // mirrored one.
                if (r.player == 1) {
                    pieceTexture = r.blackPieceTexture;
                } else {
                    pieceTexture = r.whitePieceTexture;
                }
                Piece placed = new Piece(pieceTexture, new float[]{dst[0], dst[1]}, new float[]{
                        ColorPalette.WHITE[0],
                        ColorPalette.WHITE[1],
                        ColorPalette.WHITE[2],
                        ColorPalette.WHITE[3]
                });
                // The new piece sits at a copy of dst and starts in the shrinking state.
                placed.shrinking = true;
                r.blackSprites.add(placed);
            }
        } else {
            if (action[1] == 1) {
                float[] src = BoardLayout.positionAt(false, action[3]);
                Piece found = MorrisRenderer.findPieceAt(r.blackSprites, src);
                if (found == null) {
                    r.listener.undoMove();
                    return;
                }
                found.vanishing = true;
                found.startPosition = new float[]{found.position[0], found.position[1]};
                if (action[2] == -1) {
                    int idx = 0;
                    // The mirrored reserve slot counts black-list pieces above y = 1.
                    for (Piece p : r.blackSprites) {
                        if (p.position[1] > 1.0f) idx++;
                    }
                    found.targetPosition = BoardLayout.startPosition(false, false, idx);
                } else {
                    found.targetPosition = BoardLayout.positionAt(false, action[2]);
                }
            } else {
                float[] dst = BoardLayout.positionAt(false, action[2]);
                Piece occupant = MorrisRenderer.findPieceAt(r.whiteSprites, dst);
                if (occupant != null) {
                    r.listener.undoMove();
                    return;
                }
                Sprite pieceTexture;
                if (r.player == 1) {
                    pieceTexture = r.whitePieceTexture;
                } else {
                    pieceTexture = r.blackPieceTexture;
                }
                Piece placed = new Piece(pieceTexture, new float[]{dst[0], dst[1]}, new float[]{
                        ColorPalette.WHITE[0],
                        ColorPalette.WHITE[1],
                        ColorPalette.WHITE[2],
                        ColorPalette.WHITE[3]
                });
                placed.shrinking = true;
                r.whiteSprites.add(placed);
            }
        }
    }
}
