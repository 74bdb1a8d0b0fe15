package app.board.task;

import app.graphics.ColorPalette;

public class ResetBoardTask implements Runnable {
    public final AnimationHost game;

    public ResetBoardTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // clear board
        game.renderer.tileAnimation.color = ColorPalette.DEFAULT;
        game.renderer.backgroundAnimation.color = ColorPalette.DEFAULT;
        // -1 means no selected tile, as in ResetTurnTask.
        game.renderer.selectedIndex = -1;
        game.renderer.result = 1;
        game.renderer.updateBoard(false);
        // While a shift animation runs, the board is not reloaded and state stays unchanged; only
        // the animator is resumed.
        if (game.renderer.shiftAnimation.started) {
            game.animator.running = true;
        } else {
            game.renderer.loadBoard(game.match.board);
            // advance state
            game.match.state = 7;
        }
    }
}
