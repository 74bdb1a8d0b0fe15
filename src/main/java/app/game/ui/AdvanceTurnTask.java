/*
 * Begins play by putting the controller into state 5 and giving the turn to the seat after the
 * dealer, mirrored into Bridge.currentSeat. A local turn queues that player's playable cards to
 * the GL view; otherwise, when canAct() is false, a bot card is chosen and played at once.
 */
package app.game.ui;

import app.game.draw.Bridge;
import java.util.List;

public class AdvanceTurnTask implements Runnable {
    public final GameController host;

    public AdvanceTurnTask(GameController controller) {
        this.host = controller;
    }

    @Override // java.lang.Runnable
    public void run() {
        GameController controller = this.host;
        controller.gameState = 5;
        // Seats wrap modulo 4: dealer 3 gives seat (3 + 1) % 4 = 0.
        controller.currentSeat = (controller.dealer + 1) % 4;
        Bridge.currentSeat = controller.currentSeat;
        TableView tableView = controller.tableView;
        tableView.touchHandler.mode = 3;
        tableView.setAnimating(false);
        if (controller.currentSeat == controller.mySeat) {
            List<Bridge.Card> options = Bridge.playableCards();
            tableView.glView.queueEvent(new ListRefresher(tableView, options));
        } else if (!controller.canAct()) {
            Bridge.botPlay(3);
            tableView.playCard(controller.currentSeat, Bridge.trickCards[controller.currentSeat]);
        }
        // Set on every path, after the turn handling above.
        this.host.cardAcked = true;
    }
}
