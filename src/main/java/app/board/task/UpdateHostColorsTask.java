/*
 * Whitens the tile, piece and highlight styles on the host's board, closes it, clears its result
 * display and shows the turn indicator in altColor; unlike UpdateColorsTask, it checks no
 * animation or roll state first.
 */
package app.board.task;

import gl.ColorPalette;

public class UpdateHostColorsTask implements Runnable {
    public final GameHost gameHost;

    public UpdateHostColorsTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        // update colors
        gameHost.board.tileStyle.color = ColorPalette.WHITE;
        gameHost.board.pieceStyle.color = ColorPalette.WHITE;
        gameHost.board.highlightStyle.color = ColorPalette.WHITE;
        gameHost.board.close();
        gameHost.board.showResult(false, false, null, null);
        // start color transition
        gameHost.board.turnIndicator.color = gameHost.board.altColor;
        gameHost.board.turnIndicator.visible = true;
    }
}
