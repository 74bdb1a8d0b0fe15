/*
 * Passes amount to the renderer's setPassCount and turns interaction on only when amount is
 * positive; zero or negative leaves interactivity unchanged.
 */
package app.game.ui;

public class ScoreUpdateTask implements Runnable {
    public final int amount;
    public final TableView owner;

    public ScoreUpdateTask(TableView owner, int amount) {
        this.owner = owner;
        this.amount = amount;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.owner.renderer.setPassCount(this.amount);
        if (this.amount > 0) {
            this.owner.setInteractive(true);
        }
    }
}
