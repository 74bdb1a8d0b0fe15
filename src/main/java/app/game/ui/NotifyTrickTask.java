/*
 * Applies a played card from a GameState: the card encoded in turn goes to Bridge.play, then is
 * shown on the table view for the seat held in round.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class NotifyTrickTask implements Runnable {
    public final GameController host;
    public final GameState state;

    public NotifyTrickTask(GameController controller, GameState state) {
        this.host = controller;
        this.state = state;
    }

    @Override // java.lang.Runnable
    public void run() {
        Bridge.play(Bridge.decodeCard(this.state.turn));
        this.host.tableView.playCard(this.state.round, Bridge.decodeCard(this.state.turn));
    }
}
