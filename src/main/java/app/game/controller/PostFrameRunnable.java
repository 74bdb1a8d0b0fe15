/*
 * Calls loadRoundPointsDialog(false), then posts NextTurnRunnable so the next round or the game
 * end is decided on the controller's handler thread.
 */
package app.game.controller;

public class PostFrameRunnable implements Runnable {
    public final BoardView renderer;

    public PostFrameRunnable(BoardView renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.renderer.loadRoundPointsDialog(false);
        GameController controller = renderer.callback;
        controller.handler.post(new NextTurnRunnable(controller));
    }
}
