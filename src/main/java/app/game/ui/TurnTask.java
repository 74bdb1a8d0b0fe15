/*
 * Advances one turn of play on the host. When Bridge.playIndex is 0 it turns off the render state
 * and stores Bridge.hasAllWinners in roundStarted. While that holds, each run plays the current
 * seat's first card until the hand is empty, then sets exitPending, which also holds back
 * ReceiveDispatch. Otherwise the local seat's playable cards go to the GL thread, a CPU seat plays
 * and broadcasts its card as kind 7, and turnOpen is set so the next remote card can be accepted.
 */
package app.game.ui;

import app.game.draw.Bridge;

import java.util.List;

public class TurnTask implements Runnable {
    public final GameEngine engine;
    public TurnTask(GameEngine engine) { this.engine = engine; }

    @Override
    public void run() {
        if (Bridge.playIndex == 0) {
            engine.presenter.setRenderState(false);
            engine.roundStarted = Bridge.hasAllWinners();
        }
        engine.currentPlayer = Bridge.currentSeat;
        if (engine.roundStarted) {
            if (Bridge.handSize(engine.currentPlayer) != 0) {
                Bridge.Card card = Bridge.playFirstCard();
                engine.presenter.playCard(engine.currentPlayer, card);
            }
            else {
                engine.presenter.touchController.exitPending = true;
                engine.presenter.glView.queueEvent(new FlagUpdater(engine.presenter, true));
            }
        }
        else {
            if (engine.currentPlayer == 0) {
                List<Bridge.Card> cardList = Bridge.playableCards();
                engine.presenter.glView.queueEvent(new ListUpdater(engine.presenter, cardList));
            }
            else if (!engine.active[engine.currentPlayer]) {
                Bridge.botPlay(3);
                engine.broadcast(new GameState(7, engine.currentPlayer, -1, null, null, null, null, null, -1, -1, false, null, null, Bridge.encodeCard(Bridge.trickCards[engine.currentPlayer])));
                engine.presenter.playCard(engine.currentPlayer, Bridge.trickCards[engine.currentPlayer]);
            }
            engine.turnOpen = true;
        }
    }
}
