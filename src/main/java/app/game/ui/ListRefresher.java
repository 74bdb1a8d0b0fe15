/*
 * Runnable that stores the given list as the renderer's allowedCards before making the table view
 * interactive, so input only starts once the list is set.
 */
package app.game.ui;

import java.util.List;

// refresh list of legal cards

public class ListRefresher implements Runnable {
    public final TableView owner; public final List items;
    public ListRefresher(TableView view, List cards) {
        this.owner = view; this.items = cards;
    }

    @Override public void run() {
        this.owner.renderer.allowedCards = this.items;
        this.owner.setInteractive(true);
    }
}// end class
