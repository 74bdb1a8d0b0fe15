/*
 * Runs the same sequence on a GameHost's board: whiten tile and piece colors, close the board,
 * then mark input as waiting.
 */
package app.board.task;

import gl.ColorPalette;

public class ResetHostBoardTask implements Runnable {
    public final GameHost gameHost;

    public ResetHostBoardTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        gameHost.board.tileStyle.color = ColorPalette.WHITE;
        gameHost.board.pieceStyle.color = ColorPalette.WHITE;
        gameHost.board.close();
        gameHost.inputState.waiting = true;
    }
}
