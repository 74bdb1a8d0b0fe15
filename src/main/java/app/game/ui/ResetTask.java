/*
 * Puts the engine back to its pre-game state: dealer -1, Bridge reinitialised, input off, the
 * touch flags that hold back ReceiveDispatch cleared, and the card list cleared on the GL thread.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class ResetTask implements Runnable {
    public final GameEngine engine;
    public ResetTask(GameEngine engine) { this.engine = engine; }

    @Override
    public void run() {
        engine.dealer = -1;
        Bridge.initAll();

        engine.presenter.setInteractive(false);
        GameBoardView.TouchController tc = engine.presenter.touchController;
        tc.dragState = 0;
        tc.exitPending = false;
        tc.sideLock = false;
        tc.hintPending = false;
        tc.confirmPending = false;
        engine.presenter.glView.queueEvent(new ClearListTask(engine.presenter));
    }
}
