/*
 * Clears ready, resets the board to an empty state, then posts a NotifyTask for the host's
 * activity through the view, so the notice follows the reset.
 */
package app.board.task;

public class ResetHandlerTask implements Runnable {

    public final AnimationHost owner;

    public ResetHandlerTask(AnimationHost ah1) {
        owner = ah1;
    }

    @Override public void run() {
        owner.ready = false;

        owner.board.resetBoard(false, false, null,
                -1, -1, null);

        owner.view.post(new NotifyTask(owner.activity));
    }
}
