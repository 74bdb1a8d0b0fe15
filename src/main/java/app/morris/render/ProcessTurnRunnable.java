package app.morris.render;

/**
 * Runnable that starts the next player's turn or finishes the game.
 */
public class ProcessTurnRunnable implements Runnable {

    /** Session context. */
    private final Session controller;

    /**
     * Constructs the turn processor.
     *
     * @param controller Session context.
     */
    public ProcessTurnRunnable(Session controller) {
        this.controller = controller;
    }

    /**
     * Advances to the next player or resolves the match state.
     */
    @Override
    public void run() {
        if (controller.stopped) return; // Nothing to do while stopped

        if (controller.running) { // Turn already running
            if (controller.strategy.getIndex() == 2) { // Placement: getting the positions to place on
                controller.history = controller.strategy.getGroup(1);
                controller.view.setSelectionPending(true);
            } else {
                BoardView view = controller.view;
                view.glView.queueEvent(new StartTimerTask(view));
            }
        } else { // Checks if someone won
            if (controller.waiting) {
                if (controller.strategy.getSize() != 0) { // The round is over
                    if (controller.strategy.getSize() == 1) {
                        controller.view.showResult(true, 2);
                    } else {
                        controller.view.showResult(true, 1);
                    }
                } else {
                    if (controller.strategy.isVisible()) {
                        if (controller.strategy.getEndTime() >= 3) {
                            controller.view.showResult(false, 6);
                        } else {
                            controller.view.showResult(false, 5);
                        }
                    } else {
                        if (controller.strategy.getIndex() == 2) { // Placement
                            controller.refreshBoard();
                        } else { // Movement: starting a new turn
                            controller.undone = false;
                            controller.actions.clear(); // Clears the actions since a new turn has started

                            controller.running = true;
                            controller.selected = -1;

                            if (controller.strategy.getStartTime() == 0) {
                                controller.candidates = controller.strategy.getIndices();
                                controller.view.highlightTargets(controller.candidates);
                            } else {
                                controller.pendingMoves = controller.strategy.getIndicesAt(-1);
                                controller.view.setSelectionPending(true);
                            }
                        }
                    }
                }
            } else {
                controller.ready = true;
            }
        }
    }

}
