package app.morris.render;

/**
 * Runnable that handles a screen tap during a player's turn.
 */
public class TapHandler implements Runnable {

    /** Session context. */
    private final Session owner;

    /** Tapped point index. */
    private final int position;

    /**
     * Constructs the tap handler.
     *
     * @param owner Session context.
     * @param position Tapped point index.
     */
    public TapHandler(Session owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    /**
     * Validates tap and advances the turn as needed.
     */
    @Override
    public void run() {
        if (owner.stopped) return; // Ignoring taps while stopped

        if (owner.strategy.getIndex() == 1) { // Moving a piece
            if (owner.strategy.getStartTime() > 0) {
                if (owner.pendingMoves.contains(position)) { // Valid target tapped
                    owner.view.setSelectionPending(false);

                    int[] move = new int[]{-1, position}; // 2-element [from, to]
                    owner.strategy.isValidMove(move); // Applies the move to the state

                    // Sends the move
                    owner.send(new Message(2, null, null, move, -1));
                    owner.addAction(2, 1, -1, position); // Records the move
                    owner.view.selectMove(true, move); // Updates the view
                } else { // Invalid tap
                    owner.view.setSelectionPending(true);
                }

                return;
            }

            if (owner.selected == -1) { // No piece selected yet
                if (owner.candidates.contains(position)) { // The tapped piece can be selected
                    owner.pendingMoves = owner.strategy.getIndicesAt(owner.selected = position); // Stores the tapped position and gets its targets
                    owner.view.glView.queueEvent(new HintAddTask(owner.view, position, owner.pendingMoves)); // Queuing up the add hints event
                } else {
                    owner.view.setSelectionPending(true); // Invalid tap
                }
            } else { // Getting the position the player wants to move the already selected piece to
                if (owner.pendingMoves.contains(position)) { // Check that the position exists in the pending moves
                    owner.view.setSelectionPending(false);

                    int[] move = new int[]{owner.selected, position}; // 2-element [from, to]
                    owner.selected = -1; // Flags the player has no position selected

                    owner.strategy.isValidMove(move); // Applies the move to the state

                    // Sends the move
                    owner.send(new Message(2, null, null, move, -1));
                    owner.addAction(2, 1, move[0], move[1]); // Records the move
                    owner.view.selectMove(true, move); // Updates the view
                } else { // Clearing the selection
                    owner.selected = -1; // Flags the player has no position selected
                    owner.view.highlightTargets(owner.candidates); // Highlight their selectable pieces
                }
            }
        } else { // Placing the piece in a new point
            if (owner.history.contains(position)) {
                owner.view.setSelectionPending(false);

                owner.strategy.isLocked(position); // Updating the state
                owner.send(new Message(3, null, null, null, position)); // Sending the position to the other player
                owner.addAction(2, 2, position, -1); // Record action
                owner.view.applyPlacement(false, position); // Updating the view
            } else { // Their tapped location is not valid so make them pick it again
                owner.view.setSelectionPending(true);
            }
        }
    }

}
