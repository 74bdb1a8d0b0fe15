/*
 * Starts trick play: moves the game and its touch controller to phase 3, clears the played cards
 * and gives the lead to the seat after the dealer. Seat 0 is offered its playable cards; an
 * inactive seat gets a bot card that is broadcast and shown.
 */
package app.game.ui;

import app.game.draw.Bridge;
import app.game.draw.Bridge.Card;
import java.util.List;

public class DealTask implements Runnable {

  public final GameEngine game;

  public DealTask(GameEngine game) {
    this.game = game;
  }

  @Override public void run() {
    game.phase = 3;
    game.playedCards = new Card[4][];
    // The lead wraps at 4, so dealer 3 gives seat 0 the lead, and both Bridge and the game hold
    // the same seat.
    Bridge.currentSeat = game.currentPlayer = (game.dealer + 1) % 4;

    GameBoardView view = game.presenter;
    view.touchController.phase = 3;
    view.setRenderState(false);

    if (game.currentPlayer == 0) {
      List<Card> cards = Bridge.playableCards();
      view.glView.queueEvent(new ListUpdater(view, cards));
    } else {
      // For an active seat other than 0, nothing is played here.
      if (!game.active[game.currentPlayer]) {
        Bridge.botPlay(3);
        game.broadcast(
            new GameState(
                7,
                game.currentPlayer,
                -1,
                null,
                null,
                null,
                null,
                null,
                -1,
                -1,
                false,
                null,
                null,
                Bridge.encodeCard(Bridge.trickCards[game.currentPlayer])));
        view.playCard(
            game.currentPlayer, Bridge.trickCards[game.currentPlayer]);
      }
    }
    // Set on every path, including when no card was played.
    game.turnOpen = true;
  }
}
