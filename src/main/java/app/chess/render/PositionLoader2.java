/*
 * Sets up the renderer to animate one move: it resets animation and hint state, records the move,
 * history and selection, then gives each moving sprite a start and target square centre and sets
 * an animation time from the move's distance. The move is packed in flags with the target square
 * in bits 0-5, the source in bits 6-11 and the move type in bits 14-15, where 0xc000 means
 * castling.
 */
package app.chess.render;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import gl.ColorPalette;

import java.util.List;

public class PositionLoader2 implements Runnable
{
	public final BoardView owner;
	/**
	 * Chooses the sprite list the moving pieces are looked up in: the left list when true, the
	 * right list when false.
	 */
	public final boolean localSide;
	public final int     flags;
	public final List<Integer> history;
	public final int moveIndex;

	public PositionLoader2(BoardView owner, boolean localSide, int flags, List<Integer> history, int moveIndex)
	{
		this.owner = owner;
		this.localSide = localSide;
		this.flags = flags;
		this.history = history;
		this.moveIndex = moveIndex;
	}

	@Override
	public void run()
	{
		BoardRenderer renderer = owner.renderer;
		renderer.animStartTime = System.currentTimeMillis();
		renderer.movingPieces.clear();
		renderer.animatingPieces.clear();
		renderer.hintSprites.clear();
		renderer.pendingMove = flags;
		// The history list itself is stored, not a copy, so later changes to it reach the
		// renderer's arrow path.
		renderer.arrowPath = history;
		renderer.selectedPieceCode = moveIndex;
		renderer.setMoveHints(-1, null);
		renderer.updateMoveArrow(0);
		renderer.updateMarker(false);

		// Example: flags 0xc107 gives type 0xc000, from 4 and to 7.
		int moveType = flags & 0xc000;
		int from     = flags >>> 6 & 0x3f;
		int to       = flags & 0x3f;
		int distance = ChessRules.moveTable[from][to];
		// Castling always uses a distance of 2; other moves use moveTable[from][to].
		renderer.animDuration = BoardGeometry.timeLimit(moveType == 0xc000 ? 2 : distance);

		// A sprite must exist at from in the chosen list, and at to for castling; each moving
		// sprite is marked idle.
		BoardRenderer.Sprite piece = localSide ? renderer.findInLeftList(from) : renderer.findInRightList(from);
		renderer.movingPieces.add(piece);
		piece.idle = true;
		piece.startOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
		if (moveType == 0xc000) // castling: the king moves two squares, the rook lands beside it
		{
			// For the example, to 7 is above from 4, so the king goes to 6 and the rook from 7 to
			// 5; with from 4 and to 0 the king goes to 2 and the rook to 3.
			if (to > from)
			{
				piece.targetOffset = BoardGeometry.squareCenter(from + 2, renderer.playerColor);
				BoardRenderer.Sprite rook = localSide ? renderer.findInLeftList(to) : renderer.findInRightList(to);
				renderer.movingPieces.add(rook);
				rook.idle = true;
				rook.startOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
				rook.targetOffset = BoardGeometry.squareCenter(from + 1, renderer.playerColor);
			}
			else
			{
				piece.targetOffset = BoardGeometry.squareCenter(from - 2, renderer.playerColor);
				BoardRenderer.Sprite rook = localSide ? renderer.findInLeftList(to) : renderer.findInRightList(to);
				renderer.movingPieces.add(rook);
				rook.idle = true;
				rook.startOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
				rook.targetOffset = BoardGeometry.squareCenter(from - 1, renderer.playerColor);
			}
		}
		else
			piece.targetOffset = BoardGeometry.squareCenter(to, renderer.playerColor);

		// The undo tint follows the pending promotion: white while one is pending, dim otherwise.
		if (owner.state.promotionPending)
			owner.renderer.undoButtonSprite.tint = ColorPalette.WHITE;
		else
			owner.renderer.undoButtonSprite.tint = ColorPalette.DIM;
	}

}
