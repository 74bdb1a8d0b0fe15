/*
 * Hands a captured index and set to board.applySelection and, for a real selection only, ends the
 * host's input wait and marks it ready.
 */
package app.board.task;

import java.util.Set;

public class ApplySelectionTask implements Runnable {
    public final GameHost gameHost;
    public final int selectedIndex;
    public final Set selectedSet;

    public ApplySelectionTask(GameHost gameHost, int selectedIndex, Set selectedSet) {
        this.gameHost = gameHost;
        this.selectedIndex = selectedIndex;
        this.selectedSet = selectedSet;
    }

    @Override
    public void run() {
        gameHost.board.applySelection(selectedIndex, selectedSet);
        // stop waiting once a valid selection was made
        if (selectedIndex != -1 && selectedSet != null) {
            gameHost.inputState.waiting = false;
            gameHost.ready = true;
        }
    }
}
