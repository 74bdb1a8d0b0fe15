/*
 * Restores tile, piece and highlight colors to white, clears the dice display and makes the turn
 * indicator visible, with a color chosen from the board's current phase.
 */
package app.board.task;

import gl.ColorPalette;

public class ResetStateTask implements Runnable {

    public final GameHost owner;

    public ResetStateTask(GameHost gh1) {
        owner = gh1;
    }

    @Override public void run() {
        owner.board.tileStyle.color = ColorPalette.WHITE;
        owner.board.pieceStyle.color = ColorPalette.WHITE;
        owner.board.highlightStyle.color = ColorPalette.WHITE;
        owner.board.updateDice(false, null,
                -1);

        // Animation takes precedence over an active roll: it also clears the shown result and uses
        // the base color, so only a roll without animation gets altColor.
        if (owner.board.animating) {
            owner.board.showResult(false, false, null, null);
            owner.board.turnIndicator.color = owner.board.baseColor;
        } else if (owner.board.rollState.active) {
            owner.board.turnIndicator.color = owner.board.altColor;
        } else {
            owner.board.turnIndicator.color = owner.board.baseColor;
        }
        owner.board.turnIndicator.visible = true;
    }
}
