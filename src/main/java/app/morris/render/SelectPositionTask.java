/*
 * Runnable that passes one board position to the algorithm's isMarked, records it through
 * recordMove with -1 as the second position, then calls the view's selectMove with true.
 */
package app.morris.render;

public class SelectPositionTask implements Runnable {
    public final GameSession controller;
    public final int position;
    public SelectPositionTask(GameSession controller, int position) {
        this.controller = controller;
        this.position = position;
    }

    @Override
    public void run() {
        controller.algorithm.isMarked(position);
        controller.recordMove(1, 2, position, -1);
        controller.view.selectMove(true, position);
    }
}
