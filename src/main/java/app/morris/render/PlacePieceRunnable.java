package app.morris.render;

/**
 * Runnable that applies a piece placement of player one.
 */
public class PlacePieceRunnable implements Runnable {

    /** Session context. */
    private final Session owner;

    /** Target point. */
    private final int position;

    /**
     * Constructs the runnable.
     *
     * @param owner Session context.
     * @param position Target point index.
     */
    public PlacePieceRunnable(Session owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    /**
     * Applies the placement, logs the action and updates the view.
     */
    @Override
    public void run() {
        owner.strategy.isMarked(position); //Updating the state.
        owner.addAction(1, 2, position, -1); //Recording the action.
        owner.view.applyPlacement(true, position); //Updating the view.
    }

}
