/*
 * The client's table: it starts with placeholder settings (match length 1, no cube, color 2),
 * which the group owner's start of a game overwrites through applyCommand on the GL thread.
 * Overlay closes, polls and messages each return a task for this side, and the game's end posts
 * the result dialog to the view.
 */
package app.board.task;

import android.app.Activity;

/**
 * The client's table; the match settings come with the group owner's start of a game.
 */
public class AnimationHost extends GameHost {

    public AnimationHost(GameState match, Activity activity, int direction) {
        super(match, activity, 1, false, 2, direction);
    }

    /** Runs on the GL thread: the settings of the game the group owner started. */
    public void applyCommand(String[] names, int[] values) {
        matchLength = values[0];
        cubeUsed = values[1] == 1;
        // values[7] is the group owner's color, so this side takes the other one: 1 becomes 2, 2
        // becomes 1.
        color = 3 - values[7];
        board.names = names;
        board.scoresChanged = true;
    }

    @Override
    public Runnable closeTask() {
        // The first overlay shown in this order decides the task; with none shown there is nothing
        // to run.
        if (messageState.menuShown) return new ApplyColorsTask(this);
        if (messageState.optionsShown) return new ResetBoardTask(this);
        if (messageState.helpShown) return new ClearPendingTask(this);
        if (messageState.confirmShown) return new ResetColorsTask(this);
        if (messageState.doubleOfferShown) return new ShowBoardTask(this);
        if (messageState.resultShown) return new UpdateColorsTask(this);
        if (messageState.pauseShown) return new RefreshBoardTask(this);
        if (messageState.roundEndShown) return new ResetHandlerTask(this);
        return null;
    }

    @Override
    public Runnable poll() {
        return new RenderRetryTask(this);
    }

    @Override
    public Runnable message(boolean visible, String title, boolean animated) {
        return new PostCommitTask(this, visible, title, animated);
    }

    @Override
    public void showGameEnd() {
        // positions[0] is this side's score, as begin swaps them; a tie counts as not won.
        final boolean won = match.positions[0] > match.positions[1];
        view.post(new ShowResultDialogTask(this, won));
    }
}
