/*
 * Runs as one step: sets the tile, piece and highlight style colors to white, closes the board,
 * clears its result display with all-false and null arguments, then shows the turn indicator in
 * the board's altColor.
 */
package app.board.task;

import gl.ColorPalette;

public class ApplyColorsTask implements Runnable {
    public final AnimationHost game;

    public ApplyColorsTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        game.board.tileStyle.color = ColorPalette.WHITE;
        game.board.pieceStyle.color = ColorPalette.WHITE;
        game.board.highlightStyle.color = ColorPalette.WHITE;
        game.board.close();
        game.board.showResult(false, false, null, null);
        // start the transition animation
        game.board.turnIndicator.color = game.board.altColor;
        game.board.turnIndicator.visible = true;
    }
}
