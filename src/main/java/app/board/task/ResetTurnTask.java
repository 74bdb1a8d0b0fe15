package app.board.task;

import app.graphics.ColorPalette;

public class ResetTurnTask implements Runnable {
    public final AnimationHost game;

    public ResetTurnTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // Clears any selection; -1 is the no-selection index, as in ApplySelectionTask.
        game.renderer.updateSelection(false, false, -1, false);

        if (game.match.playsFirst) {
            // we are playing first, so advance to taking our turn
            game.match.state = 3;
            game.animator.running = false;
            game.renderer.setTurnActive(true, false);
            game.renderer.turnIndicator.color = ColorPalette.DEFAULT;
            game.renderer.waiting = false;
            game.animationPending = true;
        } else {
            // the other player is playing first
            game.animationPending = false;
            // Only the flags change in this branch, and match.state is left as it is.
            game.match.stateChanged = true;
        }
    }
}
