package app.dice.game.turn;

/**
 * Closes the confirm overlay (BACK or its button) on the GL thread; the game goes on where it was.
 */
public class HideConfirmTask implements Runnable {

    public final GamePresenter presenter;

    public HideConfirmTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.board.close();
    }
}
