package app.board.task;

import gl.ColorPalette;

public class ResetTurnTask implements Runnable {
    public final AnimationHost game;

    public ResetTurnTask(AnimationHost game) {
        this.game = game;
    }

    @Override
    public void run() {
        // Clears any selection; -1 is the no-selection index, as in ApplySelectionTask.
        game.board.applySelection(-1, null);

        if (!game.match.rules.engine.playerTurn) {
            // we are playing first, so advance to taking our turn
            game.match.state = 1;
            game.inputState.waiting = false;
            game.refresh(true, false);
            game.board.turnIndicator.color = ColorPalette.WHITE;
            game.inputState.waiting = false;
            game.ready = true;
        } else {
            // the other player is playing first
            game.ready = false;
            // Only the flags change in this branch, and match.state is left as it is.
            game.match.changed = true;
        }
    }
}
