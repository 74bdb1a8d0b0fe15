package app.morris.render;

import math.LayoutUtils;

/**
 * Applies the last logged action to the game state and notifies the view.
 */
public class ResultTask implements Runnable {

    /**
     * Game session.
     */
    public final Session session;

    /**
     * Stores the game session.
     *
     * @param session game session
     */
    public ResultTask(Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        int[] last = (int[]) LayoutUtils.elementFromEnd(session.actions, 1);
        session.strategy.setRegion(
                last[0],
                last[1],
                last[2],
                last[3]
        );
        session.view.glView.queueEvent(
                new TouchDispatchTask(session.view)
        );
    }

}
