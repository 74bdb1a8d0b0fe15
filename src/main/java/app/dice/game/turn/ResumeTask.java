/*
 * Brings input back after the board pauses, with the highlight cleared first. A replay continues
 * through advanceBy with the board's pendingSteps and leaves ready false. An active offer leaves
 * input waiting. Otherwise the valid moves are shown in state 5. In both non-replay cases ready
 * becomes true.
 */
package app.dice.game.turn;

public class ResumeTask implements Runnable {

    public final GamePresenter presenter;

    public ResumeTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.ready = false;

        // Reset highlight
        presenter.board.setHighlight(false, null, false);

        if (presenter.replaying) {
            // Continue replay
            presenter.controller.advanceBy(presenter.board.pendingSteps);
        } else {
            if (presenter.board.offerState.active) {
                // Wait for advance offer response
                presenter.inputState.waiting = true;
            } else {
                // Show valid moves
                presenter.board.showMoves(presenter.controller.validMoves);
                presenter.controller.state = 5;
            }

            presenter.ready = true;
        }
    }
}
