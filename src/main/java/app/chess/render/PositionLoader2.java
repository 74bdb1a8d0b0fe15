package app.chess.render;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import gl.ColorPalette;

import java.util.List;

/**
 * Animates one move from history and resets the board overlays for the new position.
 */
public class PositionLoader2 implements Runnable
{
	public final BoardView owner;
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
		renderer.animationStart = System.currentTimeMillis();
		renderer.animatedSprites.clear();
		renderer.capturedSprites.clear();
		renderer.promotionSprites.clear();
		renderer.lastMove = flags;
		// The renderer keeps this very list, so later changes to it are visible there.
		renderer.moveHistory = history;
		renderer.historyIndex = moveIndex;
		renderer.setMoveHints(-1, null);
		renderer.setSelection(0);
		renderer.setCheckMarker(false);

		// Bits 0-5 hold the target square, bits 6-11 the origin, and bits 14-15 the move type.
		// Example: 0xc000 | 4<<6 | 7 gives from 4, to 7, type 0xc000.
		int moveType = flags & 0xc000;
		int from     = flags >>> 6 & 0x3f;
		int to       = flags & 0x3f;
		int distance = ChessRules.moveDistance[from][to];
		// Castling always animates over a fixed distance of 2. Other moves use the table distance.
		renderer.moveDuration = BoardGeometry.animationDuration(moveType == 0xc000 ? 2 : distance);

		// A sprite must exist on the origin square for the moving side.
		BoardRenderer.Sprite piece = localSide ? renderer.localPieceAt(from) : renderer.opponentPieceAt(from);
		renderer.animatedSprites.add(piece);
		piece.moving = true;
		piece.startPosition = BoardGeometry.squarePosition(from, renderer.playerSide);
		if (moveType == 0xc000) // castling: the king moves two squares, the rook lands beside it
		{
			// For castling, `to` holds the rook's square. From 4 to 7, the king ends on 6 and the
			// rook on 5. From 4 to 0, they end on 2 and 3.
			if (to > from)
			{
				piece.endPosition = BoardGeometry.squarePosition(from + 2, renderer.playerSide);
				BoardRenderer.Sprite rook = localSide ? renderer.localPieceAt(to) : renderer.opponentPieceAt(to);
				renderer.animatedSprites.add(rook);
				rook.moving = true;
				rook.startPosition = BoardGeometry.squarePosition(to, renderer.playerSide);
				rook.endPosition = BoardGeometry.squarePosition(from + 1, renderer.playerSide);
			}
			else
			{
				piece.endPosition = BoardGeometry.squarePosition(from - 2, renderer.playerSide);
				BoardRenderer.Sprite rook = localSide ? renderer.localPieceAt(to) : renderer.opponentPieceAt(to);
				renderer.animatedSprites.add(rook);
				rook.moving = true;
				rook.startPosition = BoardGeometry.squarePosition(to, renderer.playerSide);
				rook.endPosition = BoardGeometry.squarePosition(from - 1, renderer.playerSide);
			}
		}
		else
			piece.endPosition = BoardGeometry.squarePosition(to, renderer.playerSide);

		// The undo button colour follows promotionPending after every loaded move.
		if (owner.state.promotionPending)
			owner.renderer.undoButton.color = ColorPalette.PROMOTION;
		else
			owner.renderer.undoButton.color = ColorPalette.NORMAL;
	}

}
