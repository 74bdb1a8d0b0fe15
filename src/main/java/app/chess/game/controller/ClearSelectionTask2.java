/*
 * Applies a highlight set to the renderer, then calls setLocked(true). That arms the next board
 * tap in GameBoardScreen and hides the renderer's indicator.
 */
package app.chess.game.controller;

import java.util.Set;

public class ClearSelectionTask2 implements Runnable {
    public final GameBoardScreen screen;
    public final int flags;
    public final Set positions;

    public ClearSelectionTask2(GameBoardScreen screen, int flags, Set positions) {
        this.screen = screen;
        this.flags = flags;
        this.positions = positions;
    }

    @Override
    public void run() {
        screen.renderer.setHighlights(flags,positions);
        screen.setLocked(true);
    }
}
