package app.morris.render;

/**
 * Passes the last recorded move to the state and queues a view update.
 */
public class ComputeMoveRunnable implements Runnable {

    /** The game session to process. */
    private final GameSession controller;

    /**
     * Constructs the task.
     *
     * @param controller GameSession.
     */
    public ComputeMoveRunnable(GameSession controller) {
        this.controller = controller;
    }

    /**
     * Applies the last recorded move to the state, then queues the view event.
     */
    @Override
    public void run() {
        int[] lastMove = controller.moveHistory.get(controller.moveHistory.size() - 1); //Getting the last recorded move.

        controller.algorithm.setRegion(lastMove[0], lastMove[1], lastMove[2], lastMove[3]); //Passing the move to the state.

        GameScreen view = controller.view; //Getting the view.
        view.surfaceView.queueEvent(new MoveTask(view)); //Queueing the event.
    }

}
