/*
 * Runnable that passes enabled to the renderer's buildRoundPoints and makes the board view
 * interactive only when enabled is true.
 */
package app.game.ui;

public class FlagUpdater implements Runnable {
    public final GameBoardView owner; public final boolean enabled;
    public FlagUpdater(GameBoardView view, boolean enabled) {
        this.owner = view; this.enabled = enabled;
    }

    @Override public void run() {
        this.owner.renderer.buildRoundPoints(this.enabled);
        if (this.enabled) this.owner.setInteractive(true);
    }
}// end class
