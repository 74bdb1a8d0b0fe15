package app.board.task;

import app.graphics.ColorPalette;

public class UpdateColorsTask implements Runnable {
    public final AnimationHost game;

    public UpdateColorsTask(AnimationHost game) {
        this.game = game;
    }

    /**
     * finished takes precedence over a running bonus animation. A bonus targets secondaryColor,
     * and every other case targets primaryColor.
     */
    @Override
    public void run() {
        // update colors
        game.renderer.highlightAnimation.color = ColorPalette.DEFAULT;
        game.renderer.scoreAnimation.color = ColorPalette.DEFAULT;
        game.renderer.messageAnimation.color = ColorPalette.DEFAULT;
        game.renderer.updateMatches(false, null, -1);
        // start color transition
        if (game.renderer.finished) {
            game.renderer.updateScore(false, false, null, null);
            game.renderer.transitionAnimation.targetColor = game.renderer.primaryColor;
        } else if (game.renderer.bonusAnimation.started) {
            game.renderer.transitionAnimation.targetColor = game.renderer.secondaryColor;
        } else {
            game.renderer.transitionAnimation.targetColor = game.renderer.primaryColor;
        }
        // Started in all three branches, only after the target colour is chosen.
        game.renderer.transitionAnimation.started = true;
    }
}
