package app.board.task;

public class RenderRetryTask implements Runnable {

    public final AnimationHost owner;

    public RenderRetryTask(AnimationHost ah1) {
        owner = ah1;
    }

    @Override public void run() {
        // No retry limit: this repeats every 20 ms until the view reports ready.
        if (owner.view.isReady()) {
            owner.view.onReady();
        } else {
            // Not ready yet: try again on the GL thread shortly
            owner.handler.postDelayed(new Runnable() {
                @Override public void run() {
                    // The delay runs on the handler, but the retry is queued onto the GL view.
                    owner.glView.queueEvent(new RenderRetryTask(owner));
                }
            }, 20);
        }
    }
}
