/*
 * Resets the board's tile and piece colors to white, clears the selection, sets pending steps to
 * one and closes the board, then either waits for input or shows the match's valid moves.
 */
package app.board.task;

import gl.ColorPalette;

public class ApplyStateTask implements Runnable {

    public final GameHost owner;

    public ApplyStateTask(GameHost gh1) {
        owner = gh1;
    }

    @Override public void run() {
        owner.board.tileStyle.color = ColorPalette.WHITE;
        owner.board.pieceStyle.color = ColorPalette.WHITE;
        owner.board.selected = -1;
        owner.board.pendingSteps = 1;
        owner.board.close();

        // An active offer only sets waiting, leaving the match state untouched; otherwise the
        // state becomes 5 after the moves are shown.
        if (owner.board.offerState.active) {
            owner.inputState.waiting = true;
        } else {
            owner.board.showMoves(owner.match.validMoves);
            owner.match.state = 5;
        }
    }
}
