/*
 * Runnable that passes enabled to the renderer's loadRoundPointsDialog and makes the table view
 * interactive only when enabled is true.
 */
package app.game.ui;

// set flag for showing points dialog

public class FlagRefresher implements Runnable {
    public final TableView owner; public final boolean enabled;
    public FlagRefresher(TableView view, boolean enabled) {
        this.owner = view; this.enabled = enabled;
    }

    @Override public void run() {
        this.owner.renderer.loadRoundPointsDialog(this.enabled);
        if (this.enabled) this.owner.setInteractive(true);
    }
}// end class
