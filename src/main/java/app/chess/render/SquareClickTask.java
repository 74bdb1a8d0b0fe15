/*
 * Treats a tap on square as one step of a selection state machine kept in NetworkGameController.
 * With nothing selected, a highlighted square becomes the selection and its targets are shown.
 * With a selection, a valid target is checked by validateMove and is either sent as a type-2
 * GameMessage and applied locally, or, for kind 16384, stored as lastSquare so that a second tap
 * is resolved by tryMove. Any other tap clears the selection and re-enables input.
 */
package app.chess.render;

import app.tables.ChessRules;
import java.util.Set;

public class SquareClickTask
implements Runnable {

	public final NetworkGameController state;
	public final int square;


	public SquareClickTask(NetworkGameController state, int squareIndex) {
		this.state = state;
		square = squareIndex;
	}


	public void run() {
		NetworkGameController ngc = state;
		if (ngc.awaitingMove) {
			return;
		}
		if (ngc.selectedSquare == -1) {
			if (ngc.highlightedSquares.contains(square)) {
				state.selectedSquare = square;
				state.selectionActive = false;
				state.validTargets = ChessRules.getTargetSquares(state.board, state.selectedSquare);
				GameSurfaceController gsc = state.view;
				int n = state.selectedSquare;
				Set<Integer> s = state.validTargets;
				gsc.glView.queueEvent(new PositionSetter(gsc, n, s));
			}
			else {
				state.view.setInputEnabled(true);
			}
		}
		else if (state.selectionActive) {
			state.selectionActive = false;
			state.view.highlightMoves(-1, true);
			// tryMove returns 0 to reject, which drops the selection; a nonzero result is sent and
			// applied exactly like moveMask below.
			int validationStatus = ChessRules.tryMove(state.localPlayer, square, state.selectedSquare, state.lastSquare);
			if (validationStatus != 0) {
				state.view.setInputEnabled(false);
				state.sendMessage(new GameMessage(2, null, -1, validationStatus));
				state.moveStalled = true;
				state.applyMove(true, validationStatus);
			}
			else {
				state.selectedSquare = -1;
				state.view.setInputEnabled(true);
			}
		}
		else if (state.validTargets.contains(square)) {
			int moveMask = ChessRules.validateMove(state.board, state.selectedSquare, square);
			int specialType = (moveMask & 0xc000);
			if (specialType != 16384) {
				state.view.setInputEnabled(false);
				state.sendMessage(new GameMessage(2, null, -1, moveMask));
				state.moveStalled = true;
				state.applyMove(true, moveMask);
			}
			else {
				state.selectionActive = true;
				state.lastSquare = square;
				GameSurfaceController gsc = state.view;
				int targetSquare = state.selectedSquare;
				// The flag is true only when the two squares are exactly 8 apart, e.g. selected 12
				// and tapped 20.
				gsc.highlightMoves(square, square - targetSquare == 8 || targetSquare - square == 8);
			}
		}
		else {
			state.selectedSquare = -1;
			state.selectionActive = false;
			state.view.highlightMoves(-1, true);
			GameSurfaceController gsc = state.view;
			gsc.glView.queueEvent(new PositionSetter(gsc, -1, null));
			state.view.setInputEnabled(true);
		}
	}
}
