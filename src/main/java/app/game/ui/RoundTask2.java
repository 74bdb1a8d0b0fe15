/*
 * Resumes or advances the game according to gameState. 1 loads saved rules and starts the first
 * bid, 2 starts the next round with a rotated dealer, 3 resumes bidding, 4 resumes card passing
 * and 5 resumes trick play. Beforehand, seats other than the local one that are flagged in
 * cardPlayed become CPU seats. States 1 and 2 first poll until the renderer exists and is ready.
 */
package app.game.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.game.draw.Bridge;
import app.game.draw.Bridge.Card;

public class RoundTask2 implements Runnable {

  public final GameController controller;

  public RoundTask2(GameController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.firstTurn = true;

    // Each flagged seat is cleared and gets "(CPU)" appended once; for example, "CPU-1" would
    // become "CPU-1(CPU)".
    for (int i = 0; i < 4; i++) {
      if ((i != controller.mySeat) && controller.cardPlayed[i]) {
        controller.cardPlayed[i] = false;
        controller.playerNames[i] += "(CPU)";
      }
    }

    // Animation is on only in state 3, PASSING_CARDS.
    controller.tableView.setAnimating(controller.gameState == 3);

    if (controller.gameState == 1) {
      try {
        // wait until the renderer is ready
        while (true) {
          TableRenderer2 renderer = controller.tableView.renderer;
          if (renderer != null && renderer.ready) {
            break;
          }
          // Polls every 100 ms; an interrupt is swallowed and the loop keeps waiting.
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            // keep waiting
          }
        }
      } finally {
        // The finally block runs once the loop breaks, and also if the loop throws.
        SharedPreferences sharedPrefs =
            controller.activity.getSharedPreferences("sharedPreferences_spades", Context.MODE_PRIVATE);
        // Fills the same five Bridge settings that ApplyScoreTask copies from a message, here from
        // saved preferences with defaults of 500, -200, 100, 1 and 100.
        Bridge.highLimit = sharedPrefs.getInt("sharedPreferences_spades_winPoint", 500);
        Bridge.lowBound = sharedPrefs.getInt("sharedPreferences_spades_losePoint", -200);
        Bridge.minDiff =
            sharedPrefs.getInt("sharedPreferences_spades_pointDifferenceToBlindNil", 100);
        Bridge.passCount =
            sharedPrefs.getInt("sharedPreferences_spades_numberOfCardsToPassOnBlindNil", 1);
        Bridge.vulnBonus =
            sharedPrefs.getInt("sharedPreferences_spades_bonusPenaltyOfBlindNil", 100);

        // Passes false, where ApplyScoreTask passes true.
        controller.tableView.scheduleSceneLoad(false);

        controller.tableView.setSeatIndex(controller.mySeat);
        // The first round fixes dealer 0, so seat 1 both leads and bids first.
        controller.dealer = 0;
        controller.currentSeat = (controller.dealer + 1) % 4;
        Bridge.leadSeat = (controller.dealer + 1) % 4;
        Bridge.currentSeat = (controller.dealer + 1) % 4;

        controller.tableView.restoreBoard();

        // The local seat waits for input; any other seat bids at once through Bridge.makeBid and
        // the view shows its trump choice.
        if (controller.currentSeat == controller.mySeat) {
          controller.tableView.setInteractive(true);
        } else {
          Bridge.makeBid((controller.dealer + 1) % 4, controller.currentSeat);
          controller.tableView.setTrumpSuit(controller.currentSeat);
        }
      }
    } else if (controller.gameState == 2) {
      try {
        // wait until the renderer is ready
        while (true) {
          TableRenderer2 renderer = controller.tableView.renderer;
          if (renderer != null && renderer.ready) {
            break;
          }
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            // keep waiting
          }
        }
      } finally {
        controller.waitingForPass = false;
        Bridge.resetRound();

        // Same rotation as NextRoundTask: dealer 2 becomes 3 and seat 0 opens.
        controller.dealer = (controller.dealer + 1) % 4;
        controller.currentSeat = (controller.dealer + 1) % 4;
        Bridge.leadSeat = (controller.dealer + 1) % 4;
        Bridge.currentSeat = (controller.dealer + 1) % 4;

        // Touch mode is 0 when the local seat is far behind; otherwise it is 1 with the hover
        // index cleared to -1.
        if (Bridge.isFarBehind(controller.mySeat)) {
          controller.tableView.touchHandler.mode = 0;
        } else {
          controller.tableView.touchHandler.mode = 1;
          controller.tableView.renderer.hoverIndex = -1;
        }

        controller.tableView.restoreBoard();

        if (controller.currentSeat == controller.mySeat) {
          controller.tableView.setInteractive(true);
        } else {
          Bridge.makeBid((controller.dealer + 1) % 4, controller.currentSeat);
          controller.tableView.setTrumpSuit(controller.currentSeat);
        }
      }
    } else if (controller.gameState == 3) {
      Bridge.makeBid((controller.dealer + 1) % 4, controller.currentSeat);
      controller.tableView.setTrumpSuit(controller.currentSeat);
    } else if (controller.gameState == 4) {
      // True when the local seat or its partner two seats on bid blind nil.
      if (Bridge.blindNil[controller.mySeat] || Bridge.blindNil[(controller.mySeat + 2) % 4]) {
        TableView tv = controller.tableView;
        // A positive roundState means passing had begun, so only input is re-enabled; otherwise
        // the renderer's played cards fill the local seat's row before Bridge.passCards runs.
        if (tv.renderer.roundState > 0) {
          tv.interactive = true;
        } else {
          Card[][] prefill = new Card[4][];
          prefill[controller.mySeat] = TableView.extractCards(tv.renderer.playedCards);
          Bridge.passCards(prefill);
          controller.tableView.restoreHandsAndPhase(Bridge.passedCards);
        }
      } else {
        // With no blind nil, cards pass with no prefilled rows.
        Bridge.passCards(new Card[4][]);
        controller.tableView.restoreHands(Bridge.passedCards);
      }
    } else if (controller.gameState == 5) {
      // During a restart only input is re-enabled; otherwise the bot plays for the current seat
      // and its card is shown.
      if (controller.tableView.touchHandler.restarting) {
        controller.tableView.interactive = true;
      } else {
        Bridge.botPlay(3);
        int seat = controller.currentSeat;
        controller.tableView.playCard(seat, Bridge.trickCards[seat]);
      }
    }
  }
}
