/*
 * Restores hands from a saved GameState: the per-player ints are decoded into cards and run
 * through Bridge.passCards, and the resulting passedCards go to the table view. The
 * phase-restoring variant is chosen when the local seat or its partner has its blindNil flag set.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class CheckTurnTask implements Runnable {
    public final GameController host;
    public final GameState snapshot;

    public CheckTurnTask(GameController controller, GameState snapshot) {
        this.host = controller;
        this.snapshot = snapshot;
    }

    @Override // java.lang.Runnable
    public void run() {
        Bridge.Card[][] hands = Bridge.decodeHands(this.snapshot.bidsByPlayer);
        Bridge.passCards(hands);
        boolean[] firstCards = Bridge.blindNil;
        // Checks this seat and the partner seat opposite it.
        if (firstCards[this.host.mySeat] || firstCards[(this.host.mySeat + 2) % 4]) {
            this.host.tableView.restoreHandsAndPhase(Bridge.passedCards);
        } else {
            this.host.tableView.restoreHands(Bridge.passedCards);
        }
    }
}
