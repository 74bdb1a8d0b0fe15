package app.board.task;

import app.graphics.ColorPalette;

public class ApplyColorsTask implements Runnable {
    public final AnimationHost game;

    public ApplyColorsTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // Same steps as UpdateHostColorsTask: reset three colours, update highlight and score with
        // false, then start a transition towards secondaryColor.
        game.renderer.highlightAnimation.color = ColorPalette.DEFAULT;
        game.renderer.scoreAnimation.color = ColorPalette.DEFAULT;
        game.renderer.messageAnimation.color = ColorPalette.DEFAULT;
        game.renderer.updateHighlight(false, null);
        game.renderer.updateScore(false, false, null, null);
        // start the transition animation
        game.renderer.transitionAnimation.targetColor = game.renderer.secondaryColor;
        game.renderer.transitionAnimation.started = true;
    }
}
