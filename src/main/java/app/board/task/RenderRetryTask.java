/*
 * Finishes the board's animation once the board reports idle; until then it schedules itself again
 * after a delay of 20, re-entering through the game view's event queue.
 */
package app.board.task;

public class RenderRetryTask implements Runnable {

    public final AnimationHost owner;

    public RenderRetryTask(AnimationHost ah1) {
        owner = ah1;
    }

    @Override public void run() {
        if (owner.board.isIdle()) {
            owner.board.finishAnimation();
        } else {
            // Not ready yet: try again on the GL thread shortly
            owner.view.postDelayed(new Runnable() {
                @Override public void run() {
                    // A fresh task is queued on each retry, so the loop keeps going until isIdle
                    // returns true, with no limit on attempts.
                    owner.gameView.queueEvent(new RenderRetryTask(owner));
                }
            }, 20);
        }
    }
}
