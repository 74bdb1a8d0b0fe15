/*
 * Plays a move backwards on the GL thread: each moved sprite slides from the target square back to
 * its source, captured pieces leave the capture tray and reappear on the board, and a promoted
 * piece becomes a pawn again. If the renderer is busy, the task re-queues itself after 20 ms, so
 * the request is delayed rather than dropped. The move array carries the side, the packed move, a
 * value stored as the pending move, and the captured piece code.
 */
package app.chess.render;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import gl.Sprite;

import java.util.List;

public class MoveAnimator implements Runnable
{
	public final GameSurfaceController presenter;
	/**
	 * moves[0] is 2 for white and anything else for black; moves[1] is the packed move; moves[2]
	 * becomes the pending move; moves[3] is the captured piece code, 0 for none.
	 */
	public final int[] moves;
	public final List pieces;
	public final int selected;

	public MoveAnimator(final GameSurfaceController p, final int[] mv,
		final List pc, final int sl)
	{
		presenter = p;
		moves = mv;
		pieces = pc;
		selected = sl;
	}

	@Override
	public void run()
	{
		// The renderer is still busy: retry shortly on the GL thread.
		if (!presenter.renderer.isIdle())
		{
			// The delay runs on the handler, but the new task goes back onto the GL view's queue
			// so it runs again on the GL thread.
			presenter.handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					presenter.glView.queueEvent(new MoveAnimator(presenter, moves, pieces, selected));
				}
			}, 20);
			return;
		}

		ChessRenderer renderer = presenter.renderer;
		boolean moveWhite = moves[0] == 2;
		// Packed move: flags in the top bits, source square in bits 6-11, target square in bits 0-5.
		int moveCode = moves[1];
		int move = moves[2];
		int capture = moves[3];

		// The start time and all sprite lists are reset before any sprite is added, so a previous
		// animation's sprites do not carry into this one.
		renderer.moveStartTime = System.currentTimeMillis();
		renderer.animatingSprites.clear();
		renderer.fadingSprites.clear();
		renderer.highlightedSprites.clear();
		renderer.pendingMove = move;
		// The list is assigned rather than copied, so later changes by the caller show up in the
		// renderer.
		renderer.hintMoves = pieces;
		renderer.selectedIndex = selected;
		renderer.setSelection(-1, null);
		renderer.updateHighlight(0);
		renderer.updateHintMarker(false);

		int flags = moveCode & 0xC000;
		// Shift binds tighter than &, so this is (moveCode >>> 6) & 0x3F; e.g. 0x4304 gives flags
		// 0x4000, from 12, to 4.
		int from = moveCode >>> 6 & 0x3F;
		int to = moveCode & 0x3F;
		int distance = ChessRules.moveTable[from][to];
		// Castling uses a fixed distance of 2; other moves take the table's distance between the
		// two squares.
		renderer.animDuration = BoardGeometry.timeLimit(flags == 0xC000 ? 2 : distance);

		ChessRenderer.Sprite fadingSprite;
		if (moveWhite)
		{
			// With flag 0xC000, the sprite two squares from the source returns to the source and
			// the sprite one square away returns to the target; from 4 to 7 moves the sprites on 6
			// and 5 back to 4 and 7, and from 4 to 0 moves those on 2 and 3 back to 4 and 0.
			if (flags == 0xC000)
			{
				if (to > from)
				{
					fadingSprite = renderer.findWhiteAt(from + 2);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from + 2, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						from, renderer.playerSide);

					fadingSprite = renderer.findWhiteAt(from + 1);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from + 1, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						to, renderer.playerSide);
				}
				else
				{
					fadingSprite = renderer.findWhiteAt(from - 2);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from - 2, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						from, renderer.playerSide);

					fadingSprite = renderer.findWhiteAt(from - 1);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from - 1, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						to, renderer.playerSide);
				}
			}
			else if (flags == 0x8000)
			{
				fadingSprite = renderer.findWhiteAt(to);
				renderer.fadingSprites.add(fadingSprite);
				fadingSprite.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
				fadingSprite.endPosition = BoardGeometry.squareCenter(from,
					renderer.playerSide);

				if (renderer.playerSide == 0)
				{
					renderer.removeWhiteCapture(9);
					renderer.blackPieces.add(new ChessRenderer.Sprite(
						ChessRenderer.blackPawn, BoardGeometry.squareCenter(to - 8, renderer.playerSide),
						new float[]
							{
								1, 1
							}));
				}
				else
				{
					renderer.removeWhiteCapture(1);
					renderer.blackPieces.add(new ChessRenderer.Sprite(
						ChessRenderer.whitePawn, BoardGeometry.squareCenter(to + 8, renderer.playerSide),
						new float[]
							{
								1, 1
							}));
				}
			}
			else
			{
				fadingSprite = renderer.findWhiteAt(to);
				renderer.fadingSprites.add(fadingSprite);
				fadingSprite.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
				fadingSprite.endPosition = BoardGeometry.squareCenter(from,
					renderer.playerSide);

				// Flag 0x4000: the sprite is swapped back to a pawn of the mover's on-screen
				// colour, and zOrder is updated to match the new sprite.
				if (flags == 0x4000)
				{
					Sprite pawn;
					if (renderer.playerSide == 0)
						pawn = ChessRenderer.whitePawn;
					else
						pawn = ChessRenderer.blackPawn;

					fadingSprite.sprite = pawn;
					fadingSprite.zOrder = ChessRenderer.pieceTypeOf(pawn);
				}

				// The captured piece leaves the capture list and is redrawn on the target square
				// among the opposing pieces.
				if (capture != 0)
				{
					renderer.removeWhiteCapture(capture);
					renderer.blackPieces.add(new ChessRenderer.Sprite(
						renderer.textureForCode(capture),
						BoardGeometry.squareCenter(to, renderer.playerSide),
						new float[]{1, 1}));
				}
			}
		}
		else
		{
			// Mirrors the branch above with the black lookup and lists; the playerSide tests pick
			// the opposite pawn sprites and capture codes.
			if (flags == 0xC000)
			{
				if (to > from)
				{
					fadingSprite = renderer.findBlackAt(from + 2);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from + 2, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						from, renderer.playerSide);

					fadingSprite = renderer.findBlackAt(from + 1);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from + 1, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						to, renderer.playerSide);
				}
				else
				{
					fadingSprite = renderer.findBlackAt(from - 2);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from - 2, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						from, renderer.playerSide);

					fadingSprite = renderer.findBlackAt(from - 1);
					renderer.fadingSprites.add(fadingSprite);
					fadingSprite.startPosition = BoardGeometry.squareCenter(
						from - 1, renderer.playerSide);
					fadingSprite.endPosition = BoardGeometry.squareCenter(
						to, renderer.playerSide);
				}
			}
			else if (flags == 0x8000)
			{
				fadingSprite = renderer.findBlackAt(to);
				renderer.fadingSprites.add(fadingSprite);
				fadingSprite.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
				fadingSprite.endPosition = BoardGeometry.squareCenter(from,
					renderer.playerSide);

				if (renderer.playerSide == 0)
				{
					renderer.removeBlackCapture(1);
					renderer.whitePieces.add(new ChessRenderer.Sprite(
						ChessRenderer.whitePawn, BoardGeometry.squareCenter(to + 8, renderer.playerSide),
						new float[]
							{
								1, 1
							}));
				}
				else
				{
					renderer.removeBlackCapture(9);
					renderer.whitePieces.add(new ChessRenderer.Sprite(
						ChessRenderer.blackPawn, BoardGeometry.squareCenter(to - 8, renderer.playerSide),
						new float[]
							{
								1, 1
							}));
				}
			}
			else
			{
				fadingSprite = renderer.findBlackAt(to);
				renderer.fadingSprites.add(fadingSprite);
				fadingSprite.startPosition = BoardGeometry.squareCenter(to, renderer.playerSide);
				fadingSprite.endPosition = BoardGeometry.squareCenter(from,
					renderer.playerSide);

				if (flags == 0x4000)
				{
					Sprite pawn;
					if (renderer.playerSide == 0)
						pawn = ChessRenderer.blackPawn;
					else
						pawn = ChessRenderer.whitePawn;

					fadingSprite.sprite = pawn;
					fadingSprite.zOrder = ChessRenderer.pieceTypeOf(pawn);
				}

				if (capture != 0)
				{
					renderer.removeBlackCapture(capture);
					renderer.whitePieces.add(new ChessRenderer.Sprite(
						renderer.textureForCode(capture),
						BoardGeometry.squareCenter(to, renderer.playerSide),
						new float[]{1, 1}));
				}
			}
		}
	}
}
