package app.board.task;

public class RefreshBoardTask implements Runnable {
    public final AnimationHost game;

    public RefreshBoardTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // reset flag
        game.animationPending = false;
        game.renderer.updateMove(false, null, false);
        // advance state
        if (game.gameOver) {
            // On game over, animationPending stays false and stateChanged is not raised.
            game.match.finishGame(game.renderer.result);
        } else {
            // endAnimation takes precedence over ownTurnNext when choosing the next state.
            if (game.renderer.shiftAnimation.started) {
                game.animator.running = true;
                // advance state accordingly
                if (game.renderer.endAnimation.started) {
                    game.match.state = 4;
                } else if (game.match.ownTurnNext) {
                    game.match.state = 3;
                } else {
                    game.match.state = 6;
                }
            } else {
                // Without a shift, the board is reloaded and state 7 set, as in ResetBoardTask.
                game.renderer.loadBoard(game.match.board);
                // advance state
                game.match.state = 7;
            }
            game.animationPending = true;
            game.match.stateChanged = true;
        }
    }
}
