/*
 * Ends a round on the algorithm thread. On game over it turns off input and posts the result
 * dialog. Otherwise it resets the round and clears the bid, trick and result flags. When canAct
 * refuses, it also rotates the dealer and opens bidding itself.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class NextRoundTask implements Runnable {

  public final GameController controller;

  public NextRoundTask(GameController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.waitingForPass = false;
    if (Bridge.isGameOver()) {
      controller.bidAcked = true;
      controller.trickAcked = true;
      // 6 marks a finished game and has no named constant.
      controller.gameState = 6;
      TableView tv = controller.tableView;
      tv.setInteractive(false);
      tv.handler.post(new ResultDialogTask(tv));
    } else {
      controller.gameState = 2;
      Bridge.resetRound();
      controller.bidAcked = true;
      controller.trickAcked = true;
      controller.resultAcked = true;

      // With gameState now 2, this branch runs only on the first turn while the connection is
      // down.
      if (!controller.canAct()) {
        // Dealer 3 becomes 0, so seat 1 both leads and bids first.
        controller.dealer = (controller.dealer + 1) % 4;
        controller.currentSeat = (controller.dealer + 1) % 4;
        Bridge.leadSeat = (controller.dealer + 1) % 4;
        Bridge.currentSeat = (controller.dealer + 1) % 4;
        // Touch mode is 0 when isFarBehind holds for the local seat; otherwise it is 1 with no
        // hovered card.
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
    }
  }
}
