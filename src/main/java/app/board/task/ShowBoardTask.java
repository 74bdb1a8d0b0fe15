package app.board.task;

public class ShowBoardTask implements Runnable {
    public final AnimationHost game;

    public ShowBoardTask(AnimationHost game) {
        this.game = game;
    }

    /**
     * Clears animationPending and raises it again only when a shift animation starts, otherwise
     * hands over to nextTurn(false). Same body as RefreshHostBoardTask.
     */
    @Override
    public void run() {
        // reset flag
        game.animationPending = false;
        game.renderer.showMessage(false, null, false);
        // advance state
        if (game.renderer.hasMatch) {
            // start shift animation
            game.renderer.shiftAnimation.started = true;
            game.animator.running = true;
            game.animationPending = true;
        } else {
            game.match.nextTurn(false);
        }
    }
}
