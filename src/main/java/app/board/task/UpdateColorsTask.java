/*
 * Whitens all three board styles, resets the dice display, then shows the turn indicator in a
 * color chosen from the board's state.
 */
package app.board.task;

import gl.ColorPalette;

public class UpdateColorsTask implements Runnable {
    public final AnimationHost game;

    public UpdateColorsTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // update colors
        game.board.tileStyle.color = ColorPalette.WHITE;
        game.board.pieceStyle.color = ColorPalette.WHITE;
        game.board.highlightStyle.color = ColorPalette.WHITE;
        game.board.updateDice(false, null, -1);
        // start color transition
        if (game.board.animating) {
            game.board.showResult(false, false, null, null);
            game.board.turnIndicator.color = game.board.baseColor;
        } else if (game.board.rollState.active) {
            game.board.turnIndicator.color = game.board.altColor;
        } else {
            game.board.turnIndicator.color = game.board.baseColor;
        }
        game.board.turnIndicator.visible = true;
    }
}
