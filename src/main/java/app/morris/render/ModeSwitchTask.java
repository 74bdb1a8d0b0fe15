package app.morris.render;

import app.game.gl.CompactBoardMills;
import app.game.gl.LocalEngine;

/**
 * Starts a new game once both sides are ready.
 * Resets the board to the opening state.
 */
public class ModeSwitchTask implements Runnable {

    /**
     * Game session.
     */
    public final Session session;

    /**
     * Stores the game session.
     *
     * @param session game session
     */
    public ModeSwitchTask(Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.undone = false;
        session.actions.clear();
        session.strategy = session.enabled
                ? new CompactBoardMills()
                : new LocalEngine();
        session.view.glView.queueEvent(
                new BuildBoardTask(session.view, session.mode)
        );
        if (session.mode == 1) {
            session.running = true;
            session.pendingMoves = session.strategy.getIndicesAt(-1);
            session.view.setSelectionPending(true);
        }
        else {
            session.running = false;
        }
        session.ready = true;
    }

}
