/*
 * Sets the board's tile, piece and highlight colours to white and clears the dice. The turn
 * indicator colour depends on the board: a running animation hides the result and uses baseColor,
 * an active roll uses altColor, and anything else uses baseColor. The indicator is made visible in
 * every case.
 */
package app.dice.game.turn;

import gl.ColorPalette;

public class ViewResetTask implements Runnable {

    public final GamePresenter presenter;

    public ViewResetTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        // Reset visual state
        presenter.board.tileStyle.color = ColorPalette.WHITE;
        presenter.board.pieceStyle.color = ColorPalette.WHITE;
        presenter.board.highlightStyle.color = ColorPalette.WHITE;
        presenter.board.updateDice(false, null, -1);

        if (presenter.board.animating) {
            presenter.board.showResult(false, false, null, null);
            presenter.board.turnIndicator.color = presenter.board.baseColor;
        } else if (presenter.board.rollState.active) {
            presenter.board.turnIndicator.color = presenter.board.altColor;
        } else {
            presenter.board.turnIndicator.color = presenter.board.baseColor;
        }
        presenter.board.turnIndicator.visible = true;
    }
}
