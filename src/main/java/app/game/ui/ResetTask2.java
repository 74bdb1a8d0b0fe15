/*
 * Resets all Bridge state and turns off input. It clears the touch handler's drag state and its
 * quit, restart, drop and pause flags, which the read loop checks before dispatching, then queues
 * a board clear on the GL view.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class ResetTask2 implements Runnable {

  public final GameController controller;

  public ResetTask2(GameController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    Bridge.initAll();
    TableView tv = controller.tableView;
    tv.setInteractive(false);
    tv.touchHandler.dragState = 0;
    tv.touchHandler.quitting = false;
    tv.touchHandler.restarting = false;
    tv.touchHandler.dropping = false;
    tv.touchHandler.paused = false;
    tv.glView.queueEvent(new ClearBoardTask(tv));
  }
}
