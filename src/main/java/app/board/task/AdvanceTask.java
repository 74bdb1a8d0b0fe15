package app.board.task;

public class AdvanceTask implements Runnable {

    public final GameState owner;
    public final boolean enabled;

    public AdvanceTask(GameState h1, boolean b1) {
        owner = h1;
        enabled = b1;
    }

    @Override public void run() {
        // Enabled doubles step (2 becomes 4) and restores touch; disabled moves one span.
        if (enabled) {
            owner.host.view.touchEnabled = true;
            owner.phase = 9;
            owner.step *= 2;
            owner.speed = 4;
            if (owner.chained)
                GameState.scheduleNext(owner);

            owner.ready = true;
        } else {
            owner.ready = false;

            if (owner.chained) {
                owner.phase = 3;
            } else {
                owner.phase = 2;
            }
            owner.speed = 1;

            owner.host.move(true, false, owner.current[0],
                    1, owner.step, owner.offset);

            // This checks offset[1], where ToggleTask checks offset[0].
            if (owner.offset[1] == owner.boardSize - 1)
                owner.atEdge = true;

            // move receives offset before this increment.
            owner.offset[0] += owner.step;
        }
    }
}
