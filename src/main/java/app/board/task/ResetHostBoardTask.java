package app.board.task;

import app.graphics.ColorPalette;

public class ResetHostBoardTask implements Runnable {
    public final GameHost gameHost;

    public ResetHostBoardTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        // Same steps as ResetColorsTask: reset the colours, update the background with false, then
        // resume the animator.
        gameHost.renderer.highlightAnimation.color = ColorPalette.DEFAULT;
        gameHost.renderer.backgroundAnimation.color = ColorPalette.DEFAULT;
        gameHost.renderer.updateBackground(false);
        gameHost.animator.running = true;
    }
}
