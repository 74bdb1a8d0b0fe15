/*
 * Advances one turn of play for a GameController. When Bridge.playIndex is 0 it stops table
 * animation and stores Bridge.hasAllWinners in waitingForPass. While that holds, each run plays
 * the first card of the current seat's hand until the hand is empty, then clears bidAcked, sets
 * quitting and queues FlagRefresher. Otherwise the local seat gets its playable cards on the GL
 * thread, the bot plays when canAct() is false, and trickAcked is set.
 */
package app.game.ui;

import app.game.draw.Bridge;

import java.util.List;

public class RoundTask implements Runnable {
    public final GameController engine;
    public RoundTask(GameController engine) { this.engine = engine; }

    @Override
    public void run() {
        if (Bridge.playIndex == 0) {
            engine.tableView.setAnimating(false);
            engine.waitingForPass = Bridge.hasAllWinners();
        }
        engine.currentSeat = Bridge.currentSeat;
        if (engine.waitingForPass) {
            if (Bridge.handSize(engine.currentSeat) != 0) {
                Bridge.Card card = Bridge.playFirstCard();
                engine.tableView.playCard(engine.currentSeat, card);
            }
            else {
                engine.bidAcked = false;
                engine.tableView.touchHandler.quitting = true;
                engine.tableView.glView.queueEvent(new FlagRefresher(engine.tableView, true));
            }
        }
        else {
            if (engine.currentSeat == engine.mySeat) {
                List<Bridge.Card> cardList = Bridge.playableCards();
                engine.tableView.glView.queueEvent(new ListRefresher(engine.tableView, cardList));
            }
            else if (!engine.canAct()) {
                Bridge.botPlay(3);
                engine.tableView.playCard(engine.currentSeat, Bridge.trickCards[engine.currentSeat]);
            }
            engine.trickAcked = true;
        }
    }
}
