/*
 * Moves bidding or play to the next seat on the algorithm thread. While that seat has no bid, seat
 * 0 gets input, and an inactive seat bids through Bridge and the bid is broadcast. Once the seat
 * has a bid, passing starts if any seat bid blind nil with passCount above zero; otherwise trick
 * play starts as in DealTask. accepting is set at the end of every path.
 */
package app.game.ui;

import app.game.draw.Bridge;
import app.game.draw.Bridge.Card;
import java.util.List;

public class TurnAdvanceTask implements Runnable {

  public final GameEngine game;

  public TurnAdvanceTask(GameEngine game) {
    this.game = game;
  }

  @Override
  public void run() {
    // Wraps at 4, so seat 3 passes to seat 0.
    game.currentPlayer = (game.currentPlayer + 1) % 4;
    // -1 marks a seat that has not bid yet; an active remote seat that has not bid gets nothing
    // here.
    if (Bridge.bids[game.currentPlayer] == -1) {
      if (game.currentPlayer == 0) {
        game.presenter.setInteractive(true);
      } else {
        if (!game.active[game.currentPlayer]) {
          Bridge.makeBid((game.dealer + 1) % 4, game.currentPlayer);
          int seat = game.currentPlayer;
          // Carries the seat with its new bid and blind-nil flag, built with 4 as the first
          // argument.
          game.broadcast(
              new GameState(
                  4,
                  seat,
                  -1,
                  null,
                  null,
                  null,
                  null,
                  null,
                  -1,
                  Bridge.bids[seat],
                  Bridge.blindNil[seat],
                  null,
                  null,
                  -1));
          game.presenter.onSeatReady(game.currentPlayer);
        }
      }
    } else {

      for (int i = 0; i < 4; i++) {
        // Any blind nil with passCount above 0 switches the touch controller to phase 2; a phase
        // of 2 set earlier also stays and leads into passing.
        if (Bridge.passCount > 0 && Bridge.blindNil[i]) {
          game.presenter.touchController.phase = 2;
        }
      }
      GameBoardView view = game.presenter;
      if (view.touchController.phase == 2) {
        game.phase = 2;
        // A blind nil on seat 0 or 2 queues ScoreUpdateTask2 with passCount. Otherwise, if seats 1
        // and 3 are both inactive, cards pass at once and the result is broadcast and restored on
        // the view.
        if (Bridge.blindNil[0]
            || Bridge.blindNil[2]) {
          view.glView.queueEvent(new ScoreUpdateTask2(view, Bridge.passCount));
        } else if (!game.active[1] && !game.active[3]) {
          Bridge.passCards(new Card[4][]);
          game.broadcast(
              new GameState(
                  5,
                  -1,
                  -1,
                  null,
                  null,
                  null,
                  null,
                  null,
                  -1,
                  -1,
                  false,
                  Bridge.encodeHands(Bridge.passedCards),
                  null,
                  -1));
          view.restoreState(Bridge.passedCards);
        }
      } else {
        // Same lead hand-off as DealTask: the seat after the dealer leads, so dealer 1 gives seat
        // 2.
        game.phase = 3;
        Bridge.currentSeat = game.currentPlayer = (game.dealer + 1) % 4;
        view.touchController.phase = 3;
        view.setRenderState(false);
        if (game.currentPlayer == 0) {
          List<Card> playable = Bridge.playableCards();
          view.glView.queueEvent(new ListUpdater(view, playable));
        } else {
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
      }
    }
    game.accepting = true;
  }
}
