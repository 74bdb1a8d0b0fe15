package app.board.task;

import app.game.core.graphics.ColorPalette;

public class LayoutTask implements Runnable {

    public final GameState owner;

    public LayoutTask(GameState h1) {
        owner = h1;
    }

    /**
     * Rules not complete: compute matches at the cursor and show them. Complete: refill, proceed
     * or just stop.
     */
    @Override public void run() {
        if (!owner.rules.owner.complete) {
            int[] colors = GameState.readColors(owner);

            // Phase 7 is set before matches are resolved and shown.
            owner.phase = 7;

            int[] ns = owner.rules.owner.findMatches(owner.cursor[0],
                    owner.cursor[1],
                    colors);
            owner.result = owner.rules.owner.resolve(owner.variant,
                    ns,
                    colors);

            owner.host.showResult(owner.result);
            // Border gets base, and bgColor holds that same value for the non-empty branch.
            float[] bgColor = owner.host.view.border.color = ColorPalette.base;
            // An empty pending list gets the muted background
            if (owner.pending.isEmpty()) {
                owner.host.view.background.color = ColorPalette.muted;
            } else {
                owner.host.view.background.color = bgColor;
            }

            owner.busy = false;
        } else {
            if (owner.chained) {
                // Refill only when nothing is pending, then play the refilled moves from index 0.
                if (owner.pending.isEmpty()) {
                    owner.busy = false;

                    owner.rules.refill(owner.pending,
                            owner.cursor[0], owner.cursor[1],
                            3);
                    owner.host.playMoves(owner.pending, 0);
                } else {
                    owner.proceed();
                }
            } else {
                owner.busy = false;
            }
            owner.ready = true;
        }
    }
}
