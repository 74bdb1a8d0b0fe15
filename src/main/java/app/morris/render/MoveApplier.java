package app.morris.render;

/**
 * Runnable that applies a move of player one.
 */
public class MoveApplier implements Runnable {

    /** Session context. */
    private final Session owner;

    /** 2-element selection: [from, to]. */
    private final int[] move;

    /**
     * Constructs the applier.
     *
     * @param owner Session context.
     * @param move 2-element [from, to] indices.
     */
    public MoveApplier(Session owner, int[] move) {
        this.owner = owner;
        this.move = move;
    }

    /**
     * Applies the move and records it.
     */
    @Override
    public void run() {
        owner.strategy.canMove(move); //Updating the state.
        owner.addAction(1, 1, move[0], move[1]); //Recording the move.
        owner.view.selectMove(false, move); //Updating the view.
    }

}
