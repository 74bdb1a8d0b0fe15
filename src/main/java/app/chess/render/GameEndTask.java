/*
 * Decides what follows a move. Nothing runs while awaitingMove is set. With waitingForRemote set
 * it only queues a TimestampUpdater on the GL view. Against the computer it checks for a finished
 * game and shows a draw or a loss, or otherwise reopens input for the local player; in any other
 * mode it marks the turn pending.
 */
package app.chess.render;

import app.tables.ChessRules;

public class GameEndTask
implements Runnable {

	public final NetworkGameController state;


	public GameEndTask(NetworkGameController state) {
		this.state = state;
	}


	public void run() {
		NetworkGameController ngc = state;
		if (ngc.awaitingMove) {
			return;
		}
		if (ngc.waitingForRemote) {
			GameSurfaceController gsc = ngc.view;
			gsc.glView.queueEvent(new TimestampUpdater(gsc));
		}
		else if (ngc.secondPlayerIsCpu) {
			// A nonzero result ends the game; codes 1 to 4 each map to one draw reason.
			int result = ChessRules.getGameEndState(ngc.board);
			if (result != 0) {
				state.gameEnded = true;
				if (result == 1) {
					ngc.view.showGameOver(true, "Draw!", "50 Move Rule!");
				}
				else if (result == 2) {
					ngc.view.showGameOver(true, "Draw!", "Stalemate!");
				}
				else if (result == 3) {
					ngc.view.showGameOver(true, "Draw!", "This position has repeated 3 times!");
				}
				else if (result == 4) {
					ngc.view.showGameOver(true, "Draw!", "Insufficient Material to Mate!");
				}
			}
			else if (ChessRules.isCheckmate(ngc.board)) {
				ngc.gameEnded = true;
				ngc.view.showGameOver(false, "You Lose!", null);
			}
			else {
				ngc.selectedSquare = -1;
				ngc.highlightedSquares = ChessRules.getLegalSquares(ngc.board);
				ngc.view.setInputEnabled(true);
			}
			// Set after every computer-mode outcome, so a later run takes the waitingForRemote
			// branch unless something clears the flag.
			ngc.waitingForRemote = true;
		}
		else {
			ngc.turnPending = true;
		}
	}
}
