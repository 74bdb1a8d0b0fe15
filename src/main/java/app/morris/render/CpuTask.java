/*
 * Turns the second player into the CPU: sets the waiting flag, appends "(CPU)" to the second name
 * and queues a ShowTextTask to display it, then either refreshes the board or opens selection for
 * the local player.
 */
package app.morris.render;

import math.LayoutUtils;

/**
 * Switches the opponent to the CPU.
 * Starts the next turn.
 */
public class CpuTask implements Runnable {

    /**
     * Game session.
     */
    public final Session session;

    /**
     * Stores the game session.
     *
     * @param session game session
     */
    public CpuTask(Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.waiting = true;
        session.names[1] = LayoutUtils.concat(new StringBuilder(), session.names[1], "(CPU)");
        BoardView view = session.view;
        String name = session.names[1];
        view.glView.queueEvent(
                new ShowTextTask(view, name)
        );
        // Strategy mode 1 or session mode 2 clears the action log and asks the game state for the
        // next board update; otherwise the local player picks from getIndicesAt(-1).
        if (session.strategy.getMode() == 1 || session.mode == 2) {
            session.undone = false;
            session.actions.clear();
            session.running = false;
            session.refreshBoard();
        }
        else {
            session.running = true;
            session.pendingMoves = session.strategy.getIndicesAt(-1);
            view.setSelectionPending(true);
        }
    }

}
