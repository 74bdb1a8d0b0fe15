/*
 * Applies a received move to the controller's current seat. move.scoreLimit becomes that seat's
 * bid in Bridge.bids and move.spadesBroken its blindNil flag, then setTrumpSuit runs for the seat.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class MoveApplier implements Runnable {
    public final GameController owner; public final GameState move;
    public MoveApplier(GameController controller, GameState move) { this.owner = controller; this.move = move; }

	@Override public void run() {
	    Bridge.bids[owner.currentSeat] = move.scoreLimit;
		Bridge.blindNil[owner.currentSeat] = move.spadesBroken;
		owner.tableView.setTrumpSuit(owner.currentSeat);
	}
} // end class
