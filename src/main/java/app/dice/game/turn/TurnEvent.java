package app.dice.game.turn;

/**
 * A restored game in which the computer had offered a double: the offer is shown again.
 */
public class TurnEvent implements Runnable {

    public final GamePresenter presenter;
    public final boolean visible;
    public final String title;

    public TurnEvent(GamePresenter presenter, boolean visible, String title) {
        this.presenter = presenter;
        this.visible = visible;
        this.title = title;
    }

    @Override
    public void run() {
        presenter.showChoice(presenter.controller.multiplier * 2, 3);
    }
}
