package app.board.task;

import app.graphics.ColorPalette;

public class ResetColorsTask implements Runnable {
    public final AnimationHost game;

    public ResetColorsTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // Colours are reset before the background update and the animator restart. This matches
        // ResetHostBoardTask.
        game.renderer.highlightAnimation.color = ColorPalette.DEFAULT;
        game.renderer.backgroundAnimation.color = ColorPalette.DEFAULT;
        game.renderer.updateBackground(false);
        game.animator.running = true;
    }
}
