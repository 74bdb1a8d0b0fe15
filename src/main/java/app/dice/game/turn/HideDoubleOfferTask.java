package app.dice.game.turn;

/**
 * Closes the message that the computer took the human's double (BACK or OK) on the GL thread;
 * the human then rolls.
 */
public class HideDoubleOfferTask implements Runnable {

    public final GamePresenter presenter;

    public HideDoubleOfferTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.board.showMessage(false, null, false);
        presenter.refresh(false, true);
    }
}
