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
            int[] oppMove = (int[]) LayoutUtils.getItem(engine.gameState.moves, 1);
            BoardRenderer renderer = engine.renderer;
            renderer.millFormed = false;
            renderer.placedSprites.clear();
            Iterator<Sprite> it = renderer.blueSprites.iterator();
            Sprite target;
            while (it.hasNext()) {
                target = it.next();
                target.pulsing = false;
                target.glowing = false;
                target.color[3] = 1;
            }
            it = renderer.redSprites.iterator();
            while (it.hasNext()) {
                target = it.next();
                target.pulsing = false;
                target.glowing = false;
                target.color[3] = 1;
            }
            renderer.animationStartTime = System.currentTimeMillis();
            int index;
            float[] pos;
            if (oppMove[0] == 2) {
                if (oppMove[1] == 1) {
                    pos = BoardLayout.positionAt(true, oppMove[3]);
                    target = BoardRenderer.findSpriteAt(renderer.blueSprites, pos);
                    if (target == null) {
                        renderer.listener.onInvalidMove();
                        return;
                    }
                    target.returning = true;
                    target.fromPosition = new float[]{target.position[0], target.position[1]};
                    if (oppMove[2] == -1) {
                        index = 0;
                        for (Sprite item : renderer.blueSprites) {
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
                if (BoardRenderer.findSpriteAt(renderer.redSprites, pos) != null) {
                    renderer.listener.onInvalidMove();
                    return;
                }
                gl.Sprite sel = engine.renderer.gameMode == 1 ? engine.renderer.blackPieceTexture : engine.renderer.whitePieceTexture;
                target = new Sprite(
                        sel,
                        new float[]{pos[0], pos[1]},
                        new float[]{ColorPalette.fadeColor[0], ColorPalette.fadeColor[1], ColorPalette.fadeColor[2], ColorPalette.fadeColor[3]}
                );
                target.fadingOut = true;
                engine.renderer.redSprites.add(target);
            } else if (oppMove[1] == 1) {
                pos = BoardLayout.positionAt(true, oppMove[3]);
                target = BoardRenderer.findSpriteAt(renderer.redSprites, pos);
                if (target == null) {
                    engine.renderer.listener.onInvalidMove();
                    return;
                }
                target.returning = true;
                target.fromPosition = new float[]{target.position[0], target.position[1]};
                if (oppMove[2] == -1) {
                    index = 0;
                    for (Sprite item : engine.renderer.redSprites) {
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
                if (BoardRenderer.findSpriteAt(engine.renderer.blueSprites, pos) != null) {
                    engine.renderer.listener.onInvalidMove();
                    return;
                }
                gl.Sprite sel = engine.renderer.gameMode == 1 ? engine.renderer.whitePieceTexture : engine.renderer.blackPieceTexture;
                target = new Sprite(
                        sel,
                        new float[]{pos[0], pos[1]},
                        new float[]{ColorPalette.fadeColor[0], ColorPalette.fadeColor[1], ColorPalette.fadeColor[2], ColorPalette.fadeColor[3]}
                );
                target.fadingOut = true;
                engine.renderer.blueSprites.add(target);
            }
        } else engine.handler.postDelayed(new Runnable() {
            // Retry once the renderer is idle.
            @Override
            public void run() {
                engine.surfaceView.queueEvent(new MoveTask(engine));
            }
        }, 20);
    }

}
