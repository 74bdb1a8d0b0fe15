package app.dice.game.turn;

import android.os.SystemClock;

/**
 * All dice are played: the board's timer runs on the GL thread, and when it ends the human's turn
 * ends (endTurn: AdvanceTask).
 */
public class RedrawEvent implements Runnable {

    public final GamePresenter presenter;

    public RedrawEvent(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.board.timerStart = SystemClock.uptimeMillis();
        presenter.board.timerRunning = true;
        presenter.ready = true;
    }
}
