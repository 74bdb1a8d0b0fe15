/*
 * Clears awaitingMove, then reopens input with freshly computed legal squares if the local player
 * is to move; otherwise it marks the turn pending.
 */
package app.chess.render;

import app.tables.ChessRules;

public class ResumeTask
implements Runnable {

	public final NetworkGameController state;


	public ResumeTask(NetworkGameController state) {
		this.state = state;
	}


	public void run() {
		state.awaitingMove = false;
		NetworkGameController ngc = state;
		if (ngc.localPlayer == ngc.board.sideToMove) {
			ngc.selectedSquare = -1;
			ngc.highlightedSquares = ChessRules.getLegalSquares(ngc.board);
			ngc.view.setInputEnabled(true);
		}
		else {
			ngc.turnPending = true;
		}
	}
}
