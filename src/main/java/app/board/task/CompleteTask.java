package app.board.task;

public class CompleteTask implements Runnable {

    public final GameHost owner;

    public CompleteTask(GameHost gh1) {
        owner = gh1;
    }

    @Override public void run() {
        owner.active = false;

        owner.controller.clear(false, false, null,
                -1, -1, null);

        // The color reset is posted, so it runs after this task has returned.
        owner.mode.handler.post(new ResetColorsTask(owner.mode));
    }
}
