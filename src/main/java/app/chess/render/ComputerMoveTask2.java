/*
 * Unless a move is still pending, searches the board to depth 3 and applies the best move, passing
 * false as applyMove's first argument.
 */
package app.chess.render;

import app.tables.ChessRules;

public class ComputerMoveTask2
implements Runnable {

	public final NetworkGameController state;


	public ComputerMoveTask2(NetworkGameController state) {
		this.state = state;
	}


	public void run() {
		if (state.awaitingMove) {
			return;
		}
		int bestMoveData = ChessRules.computeBestMove(state.board, 3);
		state.applyMove(false, bestMoveData);
	}
}
