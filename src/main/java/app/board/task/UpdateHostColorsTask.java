package app.board.task;

import app.graphics.ColorPalette;

public class UpdateHostColorsTask implements Runnable {
    public final GameHost gameHost;

    public UpdateHostColorsTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    /**
     * Unlike UpdateColorsTask, this always targets secondaryColor and calls updateHighlight
     * instead of updateMatches.
     */
    @Override
    public void run() {
        // update colors
        gameHost.renderer.highlightAnimation.color = ColorPalette.DEFAULT;
        gameHost.renderer.scoreAnimation.color = ColorPalette.DEFAULT;
        gameHost.renderer.messageAnimation.color = ColorPalette.DEFAULT;
        gameHost.renderer.updateHighlight(false, null);
        gameHost.renderer.updateScore(false, false, null, null);
        // start color transition
        gameHost.renderer.transitionAnimation.targetColor = gameHost.renderer.secondaryColor;
        gameHost.renderer.transitionAnimation.started = true;
    }
}
