package app.dice.game.turn;

/**
 * Closes the help overlay (BACK or its button) on the GL thread; the game goes on where it was.
 */
public class HideHelpTask implements Runnable {

    public final GamePresenter presenter;

    public HideHelpTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.board.close();
    }
}
