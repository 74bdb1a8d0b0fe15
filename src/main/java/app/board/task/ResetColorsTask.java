/*
 * Sets the tile and piece style colors to white, closes the board and sets inputState.waiting; the
 * highlight style color is left as it is.
 */
package app.board.task;

import gl.ColorPalette;

public class ResetColorsTask implements Runnable {
    public final AnimationHost game;

    public ResetColorsTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        game.board.tileStyle.color = ColorPalette.WHITE;
        game.board.pieceStyle.color = ColorPalette.WHITE;
        game.board.close();
        game.inputState.waiting = true;
    }
}
