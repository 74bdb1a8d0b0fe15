/*
 * Clears the host's ready flag, resets the board to an empty state, then posts a MoveTask for the
 * match onto the match's handler.
 */
package app.board.task;

public class CompleteTask implements Runnable {

    public final GameHost owner;

    public CompleteTask(GameHost gh1) {
        owner = gh1;
    }

    @Override public void run() {
        owner.ready = false;

        owner.board.resetBoard(false, false, null,
                -1, -1, null);

        owner.match.handler.post(new MoveTask(owner.match));
    }
}
