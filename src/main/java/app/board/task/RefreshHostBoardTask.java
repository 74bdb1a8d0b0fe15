package app.board.task;

public class RefreshHostBoardTask implements Runnable {
    public final GameHost gameHost;

    public RefreshHostBoardTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        // reset flag
        gameHost.animationPending = false;
        gameHost.renderer.showMessage(false, null, false);

        // Same branching as ShowBoardTask: a match starts the shift and keeps animationPending
        // raised, otherwise nextTurn(false) runs.
        if (gameHost.renderer.hasMatch) {
            // start shift animation
            gameHost.renderer.shiftAnimation.started = true;
            gameHost.animator.running = true;
            gameHost.animationPending = true;
        } else {
            gameHost.match.nextTurn(false);
        }
    }
}
