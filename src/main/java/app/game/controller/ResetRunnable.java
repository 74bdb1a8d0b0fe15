/*
 * Rewinds the stored game into the controller and view, clears every drag and drop flag, then
 * queues ResetStateRunnable(false). That runnable rebuilds the table on the GL thread and resumes
 * play with restart set.
 */
package app.game.controller;

public class ResetRunnable implements Runnable {
    public final GameController controller;

    public ResetRunnable(GameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        controller.player.rewindGame(controller, controller.renderer);
        BoardView view = controller.renderer;
        // reset the touch state
        BoardView.TouchHandler handler = view.touchHandler;
        handler.dragState = 0;
        handler.locked = false;
        handler.restarting = false;
        handler.dropping = false;
        handler.dragging = false;
        view.glView.queueEvent(new ResetStateRunnable(view, false));
    }
}
