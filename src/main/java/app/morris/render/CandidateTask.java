package app.morris.render;

import app.game.gl.BoardLayout;
import app.morris.render.BoardRenderer.Sprite;
import gl.ColorPalette;

import java.util.List;

/**
 * Highlights a selected piece and its candidate move positions.
 */
public class CandidateTask implements Runnable {

    /**
     * Render engine reference.
     */
    public final GameScreen engine;

    /**
     * Selected piece index.
     */
    public final int select;

    /**
     * Candidate move indices.
     */
    public final List<Integer> indices;

    /**
     * Stores the render engine reference and move data.
     *
     * @param engine associated render engine
     * @param select selected piece index
     * @param indices candidate positions
     */
    public CandidateTask(GameScreen engine, int select, List<Integer> indices) {
        this.engine = engine;
        this.select = select;
        this.indices = indices;
    }

    @Override
    public void run() {
        BoardRenderer renderer = engine.renderer;
        int select = this.select;
        List<Integer> indices = this.indices;
        for (Sprite sprite : renderer.whiteSprites) {
            sprite.pulsing = false;
            sprite.color[3] = 1;
        }
        float[] pos = BoardLayout.positionAt(true, select);
        renderer.placedSprites.add(
                new Sprite(
                        renderer.whiteRingTexture,
                        pos,
                        ColorPalette.SELECTED
                )
        );
        for (int index : indices) {
            pos = BoardLayout.positionAt(true, index);
            renderer.placedSprites.add(
                    new Sprite(
                            renderer.whiteRingTexture,
                            pos,
                            ColorPalette.TARGET
                    )
            );
        }
        engine.setAwaitingInput(true);
    }

}
