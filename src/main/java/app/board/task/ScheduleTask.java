/*
 * Unlocks the board and shows a choice: state 4 with twice the multiplier and option 5 when
 * ModeController allows doubling, else state 1 with 64 and option 1.
 */
package app.board.task;

public class ScheduleTask implements Runnable {

    public final GameState owner;

    public ScheduleTask(GameState owner) {
        this.owner = owner;
    }

    @Override public void run() {
        owner.host.board.locked = false;

        if (ModeController.canDouble(owner)) {
            owner.state = 4;
            // E.g. multiplier 2 shows 4.
            owner.host.showChoice(owner.multiplier * 2, 5);
        } else {
            owner.state = 1;
            owner.host.showChoice(64, 1);
        }
    }
}
