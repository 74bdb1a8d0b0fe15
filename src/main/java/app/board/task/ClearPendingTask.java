/*
 * Closes the board and then puts the input state back into waiting, in that order.
 */
package app.board.task;

public class ClearPendingTask implements Runnable {
    public final AnimationHost game;

    public ClearPendingTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        game.board.close();
        game.inputState.waiting = true;
    }
}
