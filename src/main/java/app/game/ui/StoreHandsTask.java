/*
 * Restores only the local hand: a four-slot array holds hands at mySeat with the other seats null,
 * and the passedCards produced by Bridge.passCards go to restoreHandsAndPhase.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class StoreHandsTask implements Runnable {
    public final Bridge.Card[] hands;
    public final GameController host;

    public StoreHandsTask(GameController controller, Bridge.Card[] hands) {
        this.host = controller;
        this.hands = hands;
    }

    @Override // java.lang.Runnable
    public void run() {
        Bridge.Card[][] all = new Bridge.Card[4][];
        all[this.host.mySeat] = this.hands;
        Bridge.passCards(all);
        this.host.tableView.restoreHandsAndPhase(Bridge.passedCards);
    }
}
