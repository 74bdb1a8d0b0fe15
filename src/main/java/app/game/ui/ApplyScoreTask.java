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
    Bridge.WIN_POINT = c[0];
    Bridge.LOSE_POINT = c[1];
    Bridge.blindNilRate = c[2];
    Bridge.passingCards = c[3];
    Bridge.advantage = c[4];
    controller.tableView.scheduleSceneLoad(true);
  }
}
