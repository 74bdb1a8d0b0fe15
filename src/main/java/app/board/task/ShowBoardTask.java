/*
 * Clears ready and the board message, then either activates the offer with input waiting and ready
 * set, when preRoll is true, or calls refresh(false, true) without raising ready here.
 */
package app.board.task;

public class ShowBoardTask implements Runnable {
    public final AnimationHost game;

    public ShowBoardTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // reset flag
        game.ready = false;
        game.board.showMessage(false, null, false);
        // advance state
        if (game.board.preRoll) {
            // start shift animation
            game.board.offerState.active = true;
            game.inputState.waiting = true;
            game.ready = true;
        } else {
            game.refresh(false, true);
        }
    }
}
