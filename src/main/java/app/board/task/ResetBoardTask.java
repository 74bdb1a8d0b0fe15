/*
 * Returns the board to an unselected state, then either waits on an active offer or shows
 * validMoves and sets match state 5.
 */
package app.board.task;

import gl.ColorPalette;

public class ResetBoardTask implements Runnable {
    public final AnimationHost game;

    public ResetBoardTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // clear board
        game.board.tileStyle.color = ColorPalette.WHITE;
        game.board.pieceStyle.color = ColorPalette.WHITE;
        game.board.selected = -1;
        // One step is what RefreshBoardTask's replay branch passes to advanceBy next.
        game.board.pendingSteps = 1;
        game.board.close();
        if (game.board.offerState.active) {
            game.inputState.waiting = true;
        } else {
            game.board.showMoves(game.match.validMoves);
            // advance state
            game.match.state = 5;
        }
    }
}
