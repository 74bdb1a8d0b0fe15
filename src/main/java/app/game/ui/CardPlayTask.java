/*
 * Relays the message to the other seats first, then records its scoreLimit and spadesBroken values
 * as the current player's Bridge bid and blind-nil flag, and tells the presenter that seat is
 * ready.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class CardPlayTask implements Runnable {

  public final GameState message;
  public final GameEngine game;

  public CardPlayTask(GameEngine game, GameState message) {
    this.game = game;
    this.message = message;
  }

  @Override public void run() {
    game.broadcast(message);
    Bridge.bids[game.currentPlayer] = message.scoreLimit;
    Bridge.blindNil[game.currentPlayer] = message.spadesBroken;
    game.presenter.onSeatReady(game.currentPlayer);
  }
}
