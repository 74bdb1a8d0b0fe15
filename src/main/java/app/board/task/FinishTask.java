package app.board.task;

public class FinishTask implements Runnable {

    public final GameHost owner;

    public FinishTask(GameHost gh1) {
        owner = gh1;
    }

    @Override public void run() {
        // Stays false on the replay path; only the non-replay path sets it true again.
        owner.active = false;

        owner.controller.finish(false, null,
                false);

        // Replay only advances by the current stage and skips status updates.
        if (owner.replaying) {
            owner.mode.advance(owner.controller.stage);
        } else {
            if (owner.controller.overlay.visible) {
                owner.view.needsRedraw = true;

                // With the overlay: banner gives status 2, continued 1, otherwise 4. Without it:
                // reload and 5.
                if (owner.controller.banner.visible) {
                    owner.mode.status = 2;
                } else {
                    if (owner.mode.continued) {
                        owner.mode.status = 1;
                    } else {
                        owner.mode.status = 4;
                    }
                }
            } else {
                owner.controller.load(owner.mode.levelData);
                owner.mode.status = 5;
            }

            owner.active = true;
            owner.mode.changed = true;
        }
    }
}
