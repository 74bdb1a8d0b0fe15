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
        GameRenderer renderer = owner.renderer;
        Sprite sprite = renderer.createTextSprite(text, -1, 0, 1.0f, 0.2f, 20.0f);

        renderer.titleSprite = new GameRenderer.Sprite(sprite, new float[]{(-GameRenderer.blackKing.width / 2.0f), renderer.topEdge - 0.1f}, new float[]{1.0f, 1.0f});
        renderer.titleSuffix.position = new float[]{(GameRenderer.blackKing.width / 2.0f) + LayoutUtils.centerOffset(sprite.width, 2.0f, renderer.titleSprite.position[0], 0.02f), renderer.titleSprite.position[1] + 0.015f};
    }
}
