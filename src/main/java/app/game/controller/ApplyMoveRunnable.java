/*
 * Unless the board view is already marked completed, plays the user's chosen card in Bridge, saves
 * it for seat 0 with move code 5, then queues the hand rearrangement on the GL thread.
 */
package app.game.controller;

import app.game.draw.Bridge;
import app.game.ui.TableRenderer2;

public class ApplyMoveRunnable implements Runnable {
    public final GameController controller;
    public final TableRenderer2.PlayingCard move;

    public ApplyMoveRunnable(GameController controller, TableRenderer2.PlayingCard move)
    {
        this.controller = controller;
        this.move = move;
    }
    @Override
    public void run() {
        BoardView view = controller.renderer;
        if (view.completed) return;

        Bridge.play(move.card);
        controller.applyMove(false, 0, 5, Bridge.encodeCard(move.card));
        view.glView.queueEvent(new ArrangeHandTask(view, move));
    }
}
