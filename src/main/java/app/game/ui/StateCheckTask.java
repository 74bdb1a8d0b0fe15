/*
 * Queues a SetFlagTask on the GL view, passing true only while gameState is PASSING_CARDS.
 */
package app.game.ui;

public class StateCheckTask implements Runnable {

  public final GameController controller;

  public StateCheckTask(GameController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    TableView tableView = controller.tableView;
    boolean playing = controller.gameState == GameController.PASSING_CARDS;
    tableView.glView.queueEvent(new SetFlagTask(tableView, playing));
  }
}
