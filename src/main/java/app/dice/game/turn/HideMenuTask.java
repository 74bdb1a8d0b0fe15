package app.dice.game.turn;

/**
 * Closes the menu overlay (BACK or its button) on the GL thread; the game goes on where it was.
 */
public class HideMenuTask implements Runnable {

    public final GamePresenter presenter;

    public HideMenuTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.board.close();
    }
}
