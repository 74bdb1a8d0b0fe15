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
        Sprite textSprite = renderer.createTextSprite(text, -1, 0, 1f, fontSize, textScale);
        float border = 0.1f;
        float slop = 0.02f;
        renderer.blackLabel = new MorrisRenderer.Piece(textSprite,
                new float[] {-renderer.boardSprite.width / 2 , renderer.aspectRatio - border},
                ColorPalette.primary);
        renderer.blackReserve.position = new float[] {renderer.boardSprite.width / 2 + LayoutUtils.computeOffset(textSprite.width, 2f, renderer.blackLabel.position[0], slop), renderer.blackLabel.position[1]};
    }
}
