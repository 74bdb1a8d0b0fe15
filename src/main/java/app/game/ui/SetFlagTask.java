/*
 * Lays out the seat views using v, then sets the screen's dealAcked to true once that call
 * returns.
 */
package app.game.ui;

public class SetFlagTask implements Runnable {
    public final TableView owner;
    public final boolean v;

    public SetFlagTask(TableView owner, boolean v) {
        this.owner = owner;
        this.v = v;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.owner.renderer.layoutSeatViews(this.v);
        this.owner.screen.dealAcked = true;
    }
}
