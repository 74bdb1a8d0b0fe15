/*
 * Builds a text sprite, places it as the black side's label at y = aspectRatio - 0.1 and x = minus
 * half the black piece texture width, then moves the black reserve sprite to follow it.
 */
package app.morris.render;

import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

public class ShowTextTask implements Runnable {
    public final BoardView board;
    public final String text;
    public ShowTextTask(BoardView board, String text) {
        this.board = board;
        this.text = text;
    }

    @Override
    public void run() {
        MorrisRenderer renderer = board.rend;
        float fontSize = 0.2f;
        float textScale = 20f;
        Sprite textSprite = renderer.loadLabel(text, -1, 0, 1f, fontSize, textScale);
        float border = 0.1f;
        float slop = 0.02f;
        renderer.blackLabel = new MorrisRenderer.Piece(textSprite,
                new float[] {-renderer.blackPieceTexture.width / 2 , renderer.aspectRatio - border},
                ColorPalette.WHITE);
        // The reserve shares the label's y; its x adds half the texture width to offsetAfter,
        // computed from the label's width, the label's x and a slop of 0.02.
        renderer.blackReserve.position = new float[] {renderer.blackPieceTexture.width / 2 + LayoutUtils.offsetAfter(textSprite.width, 2f, renderer.blackLabel.position[0], slop), renderer.blackLabel.position[1]};
    }
}
