/*
 * Advances the match after a board refresh. During replay it steps the match by
 * board.pendingSteps; otherwise it picks a numeric match state from the offer, banner and
 * continued flags, then raises ready and changed.
 */
package app.board.task;

public class RefreshBoardTask implements Runnable {
    public final AnimationHost game;

    public RefreshBoardTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // reset flag
        game.ready = false;
        game.board.setHighlight(false, null, false);
        // advance state
        if (game.replaying) {
            game.match.advanceBy(game.board.pendingSteps);
        } else {
            if (game.board.offerState.active) {
                game.inputState.waiting = true;
                // advance state accordingly
                if (game.board.banner != null) {
                    game.match.state = 2;
                } else if (game.match.continued) {
                    game.match.state = 1;
                } else {
                    game.match.state = 4;
                }
            } else {
                game.board.showMoves(game.match.validMoves);
                // advance state
                game.match.state = 5;
            }
            game.ready = true;
            game.match.changed = true;
        }
    }
}
