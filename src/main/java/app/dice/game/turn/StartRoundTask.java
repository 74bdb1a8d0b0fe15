/*
 * Marks the presenter not ready and resets the board drawing. It then posts ContinueCheckTask to
 * the controller's handler, which picks between a new game and the end screen.
 */
package app.dice.game.turn;

public class StartRoundTask implements Runnable {

    public final GamePresenter presenter;

    public StartRoundTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.ready = false;
        presenter.board.resetBoard(false, false, null, -1, -1, null);
        GameController controller = presenter.controller;
        controller.handler.post(new ContinueCheckTask(controller));
    }
}
