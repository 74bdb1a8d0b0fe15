/*
 * Marks the round as in progress, copies the first five entries of the message's cardsPerTrick
 * array into the Bridge settings in order, then schedules a scene load with true.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class ApplyScoreTask implements Runnable {

  public final GameState message;
  public final GameController controller;

  public ApplyScoreTask(GameController controller, GameState message) {
    this.controller = controller;
    this.message = message;
  }

  @Override
  public void run() {
    controller.gameState = GameController.DURING_ROUND;
    int[] c = message.cardsPerTrick;
    Bridge.highLimit = c[0];
    Bridge.lowBound = c[1];
    Bridge.minDiff = c[2];
    Bridge.passCount = c[3];
    Bridge.vulnBonus = c[4];
    controller.tableView.scheduleSceneLoad(true);
  }
}
