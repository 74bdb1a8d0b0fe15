/*
 * Rebuilds the table renderer from Bridge's state. Hover, selection and animation fields are
 * cleared. Seat views, the partial trick and every hand are laid out again, and the dealer colour
 * is set from the storage. Afterwards it either posts UnfinishedGameDialog to the main thread or
 * reposts the matching controller step with restart set.
 */
package app.game.controller;

import app.game.draw.Bridge;
import app.game.ui.TableRenderer2;
import app.game.draw.Colors;
import gl.ColorPalette;

// Clears the table state on the GL thread, then resumes play
public class ResetStateRunnable implements Runnable {
    public final BoardView renderer;
    public final boolean resetTrick;
    public ResetStateRunnable(BoardView renderer, boolean reset) {
        this.renderer = renderer;
        this.resetTrick = reset;
    }
    @Override
    public void run() {

        renderer.replaying = false;
        TableRenderer2 table = renderer.renderer;
        table.highlightOn = false;

        table.allowedCards = null;
        table.hoveredCard = null;
        table.trickAnimating = false;
        table.currentPlayedPos = null;
        table.passAnimating = false;
        table.playedFrom = null;

        // Modes 0 and 1 lay out the seat views with true, every other mode with false.
        table.layoutSeatViews(renderer.touchHandler.mode == 0||
                renderer.touchHandler.mode == 1);
        table.playedCards.clear();
        // The partial trick is rebuilt from leadSeat, playIndex and trickCards after the old
        // played cards are cleared.
        table.prepareAnimCards(Bridge.leadSeat, Bridge.playIndex, Bridge.trickCards);
        table.hoverIndex = -1;
        table.hoverColor = Colors.HIGHLIGHT;
        table.highlightSeat = -1;

        table.layoutAllHands(Bridge.hands, Bridge.cardCounts);
        table.activeTeamColor = Colors.HIGHLIGHT;
        table.setPassCount(0);

        // The same dealer colour rule as applyMove.
        if (renderer.callback.isFinished()) {
            table.dealerColor = ColorPalette.WHITE;
        } else {
            table.dealerColor = Colors.HIGHLIGHT;
        }
        if (resetTrick) {
            // resume a saved game
            renderer.mainHandler.post(new UnfinishedGameDialog(renderer));
        } else {
            // The same routing as DispatchRunnable, but with restart true. Each step then clears
            // renderer.completed before its check, so play resumes even if the view was marked
            // completed.
            int mode = renderer.touchHandler.mode;
            if (mode == 0) {
                if (Bridge.passedCards[0] == null) {
                    renderer.callback.rotatePlayer(true);
                } else {
                    renderer.callback.beginTurn(true);
                }
            } else if (mode == 1) {
                renderer.callback.rotatePlayer(true);
            } else  {
                renderer.callback.advanceTurn(true);
            }
        }
    }
}
