package app.dice.game.turn;

/**
 * Shows on the GL thread that the opponent took the human's double.
 */
public class DisplayEvent implements Runnable {

    public final GamePresenter presenter;
    public final boolean visible;
    public final String title;
    public final boolean animated;

    public DisplayEvent(GamePresenter presenter, boolean visible, String title, boolean animated) {
        this.presenter = presenter;
        this.visible = visible;
        this.title = title;
        this.animated = animated;
    }

    @Override
    public void run() {
        presenter.board.showMessage(visible, title, animated);
    }
}
