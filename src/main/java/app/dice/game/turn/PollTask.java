/*
 * Waits for the board to go idle, checking every 20 ms. While the board is busy, a new PollTask is
 * queued to the game view after the delay; once it is idle, the board's animation is finished.
 */
package app.dice.game.turn;

public class PollTask implements Runnable {

    public final GamePresenter presenter;

    public PollTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        if (presenter.board.isIdle()) {
            presenter.board.finishAnimation();
        } else {
            presenter.view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.gameView.queueEvent(new PollTask(presenter));
                }
            }, 20);
        }
    }
}
