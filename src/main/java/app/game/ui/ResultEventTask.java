/*
 * Applies a chosen PlayingCard: its card goes to Bridge.play first, then a QueuedMoveTask carrying
 * the same PlayingCard is queued on the table's glView, so the model changes before the move is
 * queued.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class ResultEventTask implements Runnable {
    public final GameController controller;
    public final TableRenderer2.PlayingCard result;

    public ResultEventTask(GameController controller, TableRenderer2.PlayingCard result) {
        this.controller = controller;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public void run() {
        Bridge.play(this.result.card);
        TableView tableView = this.controller.tableView;
        tableView.glView.queueEvent(new QueuedMoveTask(tableView, this.result));
    }
}
