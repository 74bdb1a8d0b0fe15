package app.board.task;

import android.app.Activity;

import app.dice.game.turn.GamePresenter;

import java.util.List;

/**
 * The group owner's table: the board of the game against the computer, with the match's result
 * dialog of the two devices.
 */
public class GameHost extends GamePresenter {

    /** Animates the moves from index from on; queued on the GL thread, it hands them to the match's. */
    public static class ShowMovesTask implements Runnable {

        public final GameHost host;
        public final List<int[]> moves;
        public final int from;

        public ShowMovesTask(GameHost host, List<int[]> moves, int from) {
            this.host = host;
            this.moves = moves;
            this.from = from;
        }

        @Override
        public void run() {
            host.match.handler.post(new Runnable() {
                @Override
                public void run() {
                    host.animateMoves(moves, from);
                }
            });
        }
    }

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
    public Runnable closeTask() {
        if (messageState.menuShown) return new UpdateHostColorsTask(this);
        if (messageState.optionsShown) return new ApplyStateTask(this);
        if (messageState.helpShown) return new HideBoardTask(this);
        if (messageState.confirmShown) return new ResetHostBoardTask(this);
        if (messageState.doubleOfferShown) return new RefreshHostBoardTask(this);
        if (messageState.resultShown) return new ResetStateTask(this);
        if (messageState.pauseShown) return new FinishTask(this);
        if (messageState.roundEndShown) return new CompleteTask(this);
        return null;
    }
}
