/*
 * Stores the given list as the renderer's legalCards, then makes the board view interactive, so
 * input only starts once the list is set.
 */
package app.game.ui;

import java.util.List;

public class ListUpdater implements Runnable {
    public final GameBoardView owner; public final List items;
    public ListUpdater(GameBoardView view, List cards) { this.owner = view; this.items = cards; }

    @Override public void run() {
        this.owner.renderer.legalCards = this.items;
        this.owner.setInteractive(true);
    }
}// end class
