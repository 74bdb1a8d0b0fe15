/*
 * Loads the round points dialog, passing the game flag, and enables input only when that flag is
 * true, as advanceTurn sets it at the end of a round.
 */
package app.game.controller;

public class ShowResultRunnable implements Runnable {
    public final BoardView renderer;
    public final boolean game;
    public ShowResultRunnable(BoardView renderer, boolean game) {
        this.renderer = renderer;
        this.game = game;
    }
    @Override
    public void run() {
        renderer.renderer.loadRoundPointsDialog(game);
        if (game) renderer.setInteractive(true);
     }
}
