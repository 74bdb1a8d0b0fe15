/*
 * Same steps as NotifyTrickTask but routed through the engine's presenter: the card in state.turn
 * is decoded, applied with Bridge.play, then played for seat state.round.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class UpdateDisplayTask implements Runnable {
    public final GameEngine engine;
    public final GameState state;

    public UpdateDisplayTask(GameEngine engine, GameState state) {
        this.engine = engine;
        this.state = state;
    }

    @Override // java.lang.Runnable
    public void run() {
        Bridge.play(Bridge.decodeCard(this.state.turn));
        this.engine.presenter.playCard(this.state.round, Bridge.decodeCard(this.state.turn));
    }
}
