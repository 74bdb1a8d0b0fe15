/*
 * Animates the newest entry of the game state's move history on the board renderer. Once the
 * renderer is idle, it clears the placed highlight rings and resets pulsing, flashing and alpha on
 * every piece sprite. It then either sends an existing sprite to a board point or a start slot, or
 * adds a new sprite flagged fadingOut at the destination. A missing source sprite or an occupied
 * destination makes it call undoLastMove instead. While the renderer is busy, the task re-queues
 * itself after 20 ms.
 */
package app.morris.render;

import app.game.gl.BoardLayout;
import app.morris.render.BoardRenderer.Sprite;
import gl.ColorPalette;
import math.LayoutUtils;

import java.util.Iterator;

/**
 * Applies the last recorded move to the board sprites.
 */
public class MoveTask implements Runnable {

    /**
     * Render engine reference.
     */
    public final GameScreen engine;

    /**
     * Stores the render engine reference.
     *
     * @param engine associated render engine
     */
    public MoveTask(GameScreen engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        if (engine.renderer.isIdle()) {
            // Element 0 picks the side, element 1 equal to 1 means an existing sprite moves from
            // the point in element 3 to the point in element 2, and any other value places a new
            // sprite at element 2.
            int[] oppMove = (int[]) LayoutUtils.elementFromEnd(engine.gameState.moveHistory, 1);
            BoardRenderer renderer = engine.renderer;
            renderer.millFormed = false;
            // Candidate rings added by CandidateTask live in placedSprites and are dropped before
            // the move is shown.
            renderer.placedSprites.clear();
            Iterator<Sprite> it = renderer.whiteSprites.iterator();
            Sprite target;
            while (it.hasNext()) {
                target = it.next();
                target.pulsing = false;
                target.flashing = false;
                target.color[3] = 1;
            }
            it = renderer.blackSprites.iterator();
            while (it.hasNext()) {
                target = it.next();
                target.pulsing = false;
                target.flashing = false;
                target.color[3] = 1;
            }
            // Stamped before any branch, so every exit path, including the early returns, leaves
            // the start time set.
            renderer.animationStartTime = System.currentTimeMillis();
            int index;
            float[] pos;
            // With element 0 equal to 2, a move animates a sprite from whiteSprites while a
            // placement adds to blackSprites; other side codes mirror this with the two lists
            // swapped.
            if (oppMove[0] == 2) {
                if (oppMove[1] == 1) {
                    pos = BoardLayout.positionAt(true, oppMove[3]);
                    target = BoardRenderer.findSpriteAt(renderer.whiteSprites, pos);
                    // With no sprite at the source point there is nothing to animate, so
                    // undoLastMove is called and the task stops.
                    if (target == null) {
                        renderer.gameScreen.undoLastMove();
                        return;
                    }
                    target.returning = true;
                    // fromPosition gets its own copy, so later writes to position leave the
                    // animation origin unchanged.
                    target.fromPosition = new float[]{target.position[0], target.position[1]};
                    // Destination -1 sends the sprite to a start slot whose index counts the white
                    // sprites already below y = -1; with two there, slot 2 is used.
                    if (oppMove[2] == -1) {
                        index = 0;
                        for (Sprite item : renderer.whiteSprites) {
                            if (item.position[1] < -1) {
                                index += 1;
                            }
                        }
                        target.targetPosition = BoardLayout.startPosition(true, true, index);
                        return;
                    }
                    target.targetPosition = BoardLayout.positionAt(true, oppMove[2]);
                    return;
                }
                pos = BoardLayout.positionAt(true, oppMove[2]);
                if (BoardRenderer.findSpriteAt(renderer.blackSprites, pos) != null) {
                    renderer.gameScreen.undoLastMove();
                    return;
                }
                // boardMode 1 draws this placement with the black piece texture and any other mode
                // with the white one; the colour is a fresh copy of WHITE, so editing a sprite's
                // alpha leaves the palette untouched.
                gl.Sprite sel = engine.renderer.boardMode == 1 ? engine.renderer.blackPieceTexture : engine.renderer.whitePieceTexture;
                target = new Sprite(
                        sel,
                        new float[]{pos[0], pos[1]},
                        new float[]{ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]}
                );
                target.fadingOut = true;
                engine.renderer.blackSprites.add(target);
            } else if (oppMove[1] == 1) {
                pos = BoardLayout.positionAt(true, oppMove[3]);
                target = BoardRenderer.findSpriteAt(renderer.blackSprites, pos);
                if (target == null) {
                    engine.renderer.gameScreen.undoLastMove();
                    return;
                }
                target.returning = true;
                target.fromPosition = new float[]{target.position[0], target.position[1]};
                // Same start-slot count for this side, but counting the black sprites above y = 1.
                if (oppMove[2] == -1) {
                    index = 0;
                    for (Sprite item : engine.renderer.blackSprites) {
                        if (item.position[1] > 1) {
                            index += 1;
                        }
                    }
                    target.targetPosition = BoardLayout.startPosition(true, false, index);
                    return;
                }
                target.targetPosition = BoardLayout.positionAt(true, oppMove[2]);
            } else {
                pos = BoardLayout.positionAt(true, oppMove[2]);
                // An occupied destination in the list the new sprite would join cannot take the
                // placement, so the move is undone.
                if (BoardRenderer.findSpriteAt(engine.renderer.whiteSprites, pos) != null) {
                    engine.renderer.gameScreen.undoLastMove();
                    return;
                }
                gl.Sprite sel = engine.renderer.boardMode == 1 ? engine.renderer.whitePieceTexture : engine.renderer.blackPieceTexture;
                target = new Sprite(
                        sel,
                        new float[]{pos[0], pos[1]},
                        new float[]{ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]}
                );
                target.fadingOut = true;
                engine.renderer.whiteSprites.add(target);
            }
        } else engine.handler.postDelayed(new Runnable() {
            // Retry once the renderer is idle.
            @Override
            public void run() {
                // Each retry queues a new MoveTask on the surface view, where the idle check runs
                // again.
                engine.surfaceView.queueEvent(new MoveTask(engine));
            }
        }, 20);
    }

}
