/*
 * Runnable that replaces the renderer's pieces field with the given list, kept by reference, then
 * requests a render with true.
 */
package app.game.board.anim;

import java.util.List;

public class PieceListTask implements Runnable {

	public final BoardController owner;
	public final List pieces;

	public PieceListTask(BoardController owner_, List pieces_) {
		owner = owner_;
		pieces = pieces_;
	}

	@Override
	public void run() {
    	owner.renderer.pieces = pieces;
    	owner.requestRender(true);
	}
}
