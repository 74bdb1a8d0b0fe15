/*
 * Builds a text sprite for the given string, places it as the renderer's bottom label, and moves
 * the bottom capture display just after that label.
 */
package app.chess.render;

import gl.Sprite;
import math.LayoutUtils;

public class AnimationSetupTask implements Runnable {
    public final GameSurfaceController owner;
    public final String text;

    public AnimationSetupTask(GameSurfaceController owner, String winnerName) {
        this.owner = owner;
        this.text = winnerName;
    }

    public void run() {
        ChessRenderer renderer = owner.renderer;
        Sprite sprite = renderer.loadTextTexture(text, -1, 0, 1.0f, 0.2f, 20.0f);

        renderer.bottomLabel = new ChessRenderer.Sprite(sprite, new float[]{(-ChessRenderer.blackKing.width / 2.0f), renderer.aspectHeight - 0.1f}, new float[]{1.0f, 1.0f});
        // The capture row's x is half the black king's width plus LayoutUtils.offsetAfter() of the
        // label width, and its y is the label's y plus 0.015.
        renderer.bottomCapture.position = new float[]{(ChessRenderer.blackKing.width / 2.0f) + LayoutUtils.offsetAfter(sprite.width, 2.0f, renderer.bottomLabel.position[0], 0.02f), renderer.bottomLabel.position[1] + 0.015f};
    }
}
