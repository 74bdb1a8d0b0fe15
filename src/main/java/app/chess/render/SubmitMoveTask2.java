/*
 * Takes back the last move. It undoes the move on the board first, so that the restored position
 * supplies the piece code found on the to square. It then queues a MoveAnimator with the side
 * flag, the move and the previous move, and finally shifts the previous move into the last-move
 * slot.
 */
package app.chess.render;

import app.tables.ChessRules;
import java.util.List;

public class SubmitMoveTask2
implements Runnable {

	public final NetworkGameController state;


	public SubmitMoveTask2(NetworkGameController state) {
		this.state = state;
	}


	public void run() {
		state.board.undoMove(state.lastMoveSquares[1]);
		NetworkGameController ngc = state;
		int[] moveData = new int[4];
		moveData[0] = (ngc.localPlayer == ngc.board.sideToMove) ? 2 : 1;
		moveData[1] = ngc.lastMoveSquares[1];
		moveData[2] = ngc.lastMoveSquares[0];
		moveData[3] = ngc.board.squares[ngc.lastMoveSquares[1] & 0x3F];
		GameSurfaceController gsc = state.view;
		List legalMoves = ChessRules.getCapturedPieces(state.board);
		int moveFlags = ChessRules.getFlags(state.board);
		gsc.glView.queueEvent(new MoveAnimator(gsc, moveData, legalMoves, moveFlags));
		NetworkGameController ngc2 = state;
		int[] sq = ngc2.lastMoveSquares;
		sq[1] = sq[0];
	}
}
