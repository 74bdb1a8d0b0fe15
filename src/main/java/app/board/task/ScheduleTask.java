package app.board.task;

public class ScheduleTask implements Runnable {

    public final GameState owner;

    public ScheduleTask(GameState h1) {
        owner = h1;
    }

    @Override public void run() {
        owner.host.view.touchEnabled = false;

        // E.g. step 8 schedules 16 with 5; otherwise a fixed 64 with 1.
        if (GameState.canAdvance(owner)) {
            owner.phase = 6;
            owner.host.schedule(owner.step * 2, 5);
        } else {
            owner.phase = 3;
            owner.host.schedule(64, 1);
        }
    }
}
