package app.dice.game.turn;

/**
 * Closes the options overlay (BACK or its button) on the GL thread; the game goes on where it was.
 */
public class HideOptionsTask implements Runnable {

    public final GamePresenter presenter;

    public HideOptionsTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.board.close();
    }
}
