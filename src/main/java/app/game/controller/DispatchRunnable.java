/*
 * Picks the next controller step from the touch mode. In mode 0 it calls rotatePlayer while seat 0
 * has no passed cards and beginTurn after. Mode 1 calls rotatePlayer, and any other mode calls
 * advanceTurn. No step is posted with restart set.
 */
package app.game.controller;

import app.game.draw.Bridge;

public class DispatchRunnable implements Runnable {
    public final GameController controller;
    public DispatchRunnable(GameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        int mode = controller.renderer.touchHandler.mode;
        if (mode == 0) {
            if (Bridge.passedCards[0] == null) {
                controller.rotatePlayer(false);
            } else {
                controller.beginTurn(false);
            }
        } else if (mode == 1) {
            controller.rotatePlayer(false);
        } else  {
            controller.advanceTurn(false);
        }
    }
}
