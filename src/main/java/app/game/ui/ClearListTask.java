/*
 * Runnable that drops the owner renderer's selected card by setting selectedCard to null.
 */
package app.game.ui;

public class ClearListTask implements Runnable {
    public final GameBoardView owner;
    public ClearListTask(GameBoardView view) { this.owner = view; }

    @Override public void run() { this.owner.renderer.selectedCard = null; }
}// end class
