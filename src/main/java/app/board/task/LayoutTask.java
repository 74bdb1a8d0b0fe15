package app.board.task;

import gl.ColorPalette;

public class LayoutTask implements Runnable {

    public final GameState owner;

    public LayoutTask(GameState owner) {
        this.owner = owner;
    }

    /**
     * This side moves: its sources for the dice, shown. The other side: the computer playing for
     * it moves, or its moves are awaited.
     */
    @Override public void run() {
        if (owner.needsFlip) {
            int[] colors = owner.collectMoves();

            // Phase 5 is set before the sources are found and shown.
            owner.state = 5;

            int[] ns = owner.rules.engine.computeMoves(owner.dice[0],
                    owner.dice[1],
                    colors);
            owner.validMoves = owner.rules.engine.filterMoves(owner.candidates,
                    ns,
                    colors);

            owner.host.showMoves(owner.validMoves);
            // Border gets base, and bgColor holds that same value for the non-empty branch.
            float[] bgColor = owner.host.board.moveStyle.color = ColorPalette.WHITE;
            // An empty pending list gets the muted background
            if (owner.moveHistory.isEmpty()) {
                owner.host.board.diceStyle.color = ColorPalette.DIM;
            } else {
                owner.host.board.diceStyle.color = bgColor;
            }

            owner.busy = false;
        } else {
            if (owner.restartRequested) {
                // Refill only when nothing is pending, then play the refilled moves from index 0.
                if (owner.moveHistory.isEmpty()) {
                    owner.busy = false;

                    owner.rules.applyMoves(owner.moveHistory,
                            owner.dice[0], owner.dice[1],
                            3);
                    owner.host.animateMoves(owner.moveHistory, 0);
                } else {
                    owner.commitMoves();
                }
            } else {
                owner.busy = false;
            }
            owner.done = true;
        }
    }
}
