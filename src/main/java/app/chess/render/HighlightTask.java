/*
 * Hands the selected square and its target set to the renderer as move hints, then marks the
 * presenter as awaiting a move.
 */
package app.chess.render;

import java.util.Set;

public class HighlightTask
implements Runnable {

	public final BoardView presenter;
	public final int square;
	public final Set squares;


	public HighlightTask(BoardView presenter, int square, Set squares) {
		this.presenter = presenter;
		this.square = square;
		this.squares = squares;
	}


	public void run() {
		presenter.renderer.setMoveHints(square, squares);
		presenter.setAwaitingMove(true);
	}
}
