package app.game.ui;

import android.view.View;

/**
 * The view a TableRenderer2 draws for: TableView at a Bluetooth table, and
 * app.game.controller.BoardView against the computer. The renderer reads the input state from
 * here, and calls the methods below at the points where the game moves on; each view hands them
 * to its own controller.
 */
public abstract class TableHost<T extends TableHost.Touch> {
    public boolean interactive = false;
    public boolean replaying = false;
    public T touchHandler;

    /**
     * The part of a view's touch listener that the renderer reads and sets: the input mode, the
     * drag, the armed pass button (dropping) and the full trick waiting for a tap (restarting).
     */
    public abstract static class Touch implements View.OnTouchListener {
        public int mode = 1;
        public int dragState = 0; // 0=no card, 1=dragging
        public boolean restarting = false;
        public boolean dropping = false;
    }

    /**
     * Turns input on or off; the renderer's ring shows while it is off.
     */
    public abstract void setInteractive(boolean flag);

    public abstract String[] playerNames();

    /**
     * True while the rest of the hand plays itself out, so a full trick is taken without a tap.
     */
    public abstract boolean waitingForPass();

    /**
     * A card has landed in an unfinished trick, or a trick has been collected.
     */
    public abstract void playDone();

    /**
     * The exchanged cards of a replayed pass have reached the hands.
     */
    public abstract void passDone();

    /**
     * A bid label has finished blinking.
     */
    public abstract void bidDone();

    /**
     * The textures are loaded and the table is laid out.
     */
    public void tableReady() {
    }
}
