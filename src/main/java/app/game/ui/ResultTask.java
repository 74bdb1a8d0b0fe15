/*
 * Applies the chosen card to Bridge before queueing its move animation on the GL view, so the game
 * state has already changed when the animation is queued.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class ResultTask implements Runnable {

  public final TableRenderer.TableCard result;
  public final GameEngine game;

  public ResultTask(GameEngine game, TableRenderer.TableCard result) {
    this.game = game;
    this.result = result;
  }

  @Override public void run() {
    Bridge.play(result.card);
    GameBoardView view = game.presenter;
    view.glView.queueEvent(new MoveAnimationTask(view, result));
  }
}
