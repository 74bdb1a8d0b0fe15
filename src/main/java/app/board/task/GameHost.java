package app.board.task;

import android.app.Activity;

import app.dice.game.turn.GamePresenter;

/**
 * The group owner's table: the board of the game against the computer, with the match's result
 * dialog of the two devices.
 */
public class GameHost extends GamePresenter {

    public final ModeController match;

    public GameHost(ModeController match, Activity activity, int matchLength, boolean cubeUsed, int color, int direction) {
        super(match, activity, matchLength, cubeUsed, color, direction);
        this.match = match;
    }

    /** A match over two devices is not restarted from one: this side leaves it, lost. */
    @Override
    public void newGame() {
        activity.finish();
    }

    @Override
    public Runnable message(boolean visible, String title, boolean animated) {
        return new NotifySelectionTask(this, visible, title, animated);
    }

    @Override
    public void showGameEnd() {
        final boolean won = match.positions[0] > match.positions[1];
        view.post(new ShowResultDialogHostTask(this, won));
    }
}
