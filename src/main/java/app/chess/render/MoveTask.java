/*
 * Animates a move backwards on the board renderer: sprites found on the destination square slide
 * back to the origin square, and a captured piece gets a fresh sprite on the destination. moveData
 * carries a side flag, the move word, the previous move and a captured piece code. While the
 * renderer is busy, the task re-queues a copy of itself every 20 ms through the presenter's
 * handler and surface. Castling moves both king and rook, en passant restores a pawn one rank
 * away, and kind 16384 turns the sprite back into a pawn.
 */
package app.chess.render;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import java.util.List;

public class MoveTask
implements Runnable {

	public final BoardView presenter;
	/**
	 * d[0] equal to 2 selects findInLeftList and sidePieces2, any other value findInRightList and
	 * sidePieces1; d[1] is the move word, d[2] becomes pendingMove, d[3] is a captured piece code
	 * or 0.
	 */
	public final int[] moveData;
	/**
	 * Stored as the renderer's arrowPath, while moveFlags becomes selectedPieceCode.
	 */
	public final List legalTargets;
	public final int moveFlags;


	public MoveTask(BoardView presenter, int[] moveData, List legalTargets, int moveFlags) {
		this.presenter = presenter;
		this.moveData = moveData;
		this.legalTargets = legalTargets;
		this.moveFlags = moveFlags;
	}


	public void run() {
		BoardView priorStatePresenter = presenter;
		// Only an idle renderer is rebuilt; otherwise the else branch retries later, so a running
		// animation is not overwritten.
		if (priorStatePresenter.renderer.isIdle()) {
			BoardRenderer renderer = priorStatePresenter.renderer;
			int[] d = moveData;
			boolean sideTwo = d[0] == 2;
			int move = d[1];
			int previousMove = d[2];
			int piece = d[3];
			// Stamps the start time and empties the moving, animating and hint lists before
			// sprites are added, so only this move's pieces animate.
			renderer.animStartTime = System.currentTimeMillis();
			renderer.movingPieces.clear();
			renderer.animatingPieces.clear();
			renderer.hintSprites.clear();
			renderer.pendingMove = previousMove;
			renderer.arrowPath = legalTargets;
			renderer.selectedPieceCode = moveFlags;
			// Removes the move hints, resets the arrow and hides the marker before the new
			// animation begins.
			renderer.setMoveHints(-1, null);
			renderer.updateMoveArrow(0);
			renderer.updateMarker(false);
			// the top two bits hold the move kind, the low twelve bits the from and to squares
			int kind = move & 0xc000;
			// Example: kind 0xc000 with from 4 and to 7 gives move 49152 + 4*64 + 7 = 49415; 49415
			// & 0xc000 is 49152, 49415 >>> 6 is 772 and 772 & 0x3f is 4, and 49415 & 0x3f is 7.
			int from = move >>> 6 & 0x3f;
			int to = move & 0x3f;
			int style = ChessRules.moveTable[from][to];
			// Castling always uses duration index 2; every other move uses the moveTable entry for
			// its from and to squares.
			renderer.animDuration = BoardGeometry.timeLimit(kind == 49152 ? 2 : style);
			if (sideTwo) {
				if (kind == 49152) {
					// castling: the king lands two squares over, the rook next to it
					if (to > from) {
						int kingSquare = from + 2;
						// Sprites are looked up on the square where they stand and slide back from
						// there to their from square.
						BoardRenderer.Sprite king = renderer.findInLeftList(kingSquare);
						renderer.animatingPieces.add(king);
						king.startOffset = BoardGeometry.squareCenter(kingSquare, renderer.playerColor);
						king.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
						int rookSquare = from + 1;
						BoardRenderer.Sprite rook = renderer.findInLeftList(rookSquare);
						renderer.animatingPieces.add(rook);
						rook.startOffset = BoardGeometry.squareCenter(rookSquare, renderer.playerColor);
						rook.targetOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
					}
					else {
						// Mirror case, e.g. from 4 and to 0: the king on 2 returns to 4, and the
						// rook on 3 goes to 0.
						int kingSquare = from - 2;
						BoardRenderer.Sprite king = renderer.findInLeftList(kingSquare);
						renderer.animatingPieces.add(king);
						king.startOffset = BoardGeometry.squareCenter(kingSquare, renderer.playerColor);
						king.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
						int rookSquare = from - 1;
						BoardRenderer.Sprite rook = renderer.findInLeftList(rookSquare);
						renderer.animatingPieces.add(rook);
						rook.startOffset = BoardGeometry.squareCenter(rookSquare, renderer.playerColor);
						rook.targetOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
					}
				}
				else if (kind == 32768) {
					BoardRenderer.Sprite sprite = renderer.findInLeftList(to);
					renderer.animatingPieces.add(sprite);
					sprite.startOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
					sprite.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
					// en passant: the captured pawn stands one rank behind the target square
					if (renderer.playerColor == 0) {
						renderer.removeCapturedOnTop(9);
						List<BoardRenderer.Sprite> captures = renderer.sidePieces2;
						to -= 8;
						captures.add(new BoardRenderer.Sprite(BoardRenderer.blackPawn, BoardGeometry.squareCenter(to, renderer.playerColor), new float[]{1.0F, 1.0F}));
					}
					else {
						renderer.removeCapturedOnTop(1);
						List<BoardRenderer.Sprite> captures = renderer.sidePieces2;
						to += 8;
						captures.add(new BoardRenderer.Sprite(BoardRenderer.whitePawn, BoardGeometry.squareCenter(to, renderer.playerColor), new float[]{1.0F, 1.0F}));
					}
				}
				else {
					BoardRenderer.Sprite sprite = renderer.findInLeftList(to);
					renderer.animatingPieces.add(sprite);
					sprite.startOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
					sprite.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
					// The sprite heading back to from gets a pawn texture and the matching
					// typeCode, white when playerColor is 0; the right-list branch picks the other
					// color.
					if (kind == 16384) {
						gl.Sprite model;
						if (renderer.playerColor == 0) {
							model = BoardRenderer.whitePawn;
						}
						else {
							model = BoardRenderer.blackPawn;
						}
						sprite.texture = model;
						sprite.typeCode = BoardRenderer.pieceTypeCode(model);
					}
					// A nonzero piece code is dropped through removeCapturedOnTop and rebuilt as a
					// full-scale sprite in sidePieces2 on the to square.
					if (piece != 0) {
						renderer.removeCapturedOnTop(piece);
						renderer.sidePieces2.add(new BoardRenderer.Sprite(renderer.pieceByCode(piece), BoardGeometry.squareCenter(to, renderer.playerColor), new float[]{1.0F, 1.0F}));
					}
				}
			}
			else if (kind == 49152) {
				// castling: the king lands two squares over, the rook next to it
				if (to > from) {
					int kingSquare = from + 2;
					BoardRenderer.Sprite king = renderer.findInRightList(kingSquare);
					renderer.animatingPieces.add(king);
					king.startOffset = BoardGeometry.squareCenter(kingSquare, renderer.playerColor);
					king.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
					int rookSquare = from + 1;
					BoardRenderer.Sprite rook = renderer.findInRightList(rookSquare);
					renderer.animatingPieces.add(rook);
					rook.startOffset = BoardGeometry.squareCenter(rookSquare, renderer.playerColor);
					rook.targetOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
				}
				else {
					int kingSquare = from - 2;
					BoardRenderer.Sprite king = renderer.findInRightList(kingSquare);
					renderer.animatingPieces.add(king);
					king.startOffset = BoardGeometry.squareCenter(kingSquare, renderer.playerColor);
					king.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
					int rookSquare = from - 1;
					BoardRenderer.Sprite rook = renderer.findInRightList(rookSquare);
					renderer.animatingPieces.add(rook);
					rook.startOffset = BoardGeometry.squareCenter(rookSquare, renderer.playerColor);
					rook.targetOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
				}
			}
			else if (kind == 32768) {
				BoardRenderer.Sprite sprite = renderer.findInRightList(to);
				renderer.animatingPieces.add(sprite);
				sprite.startOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
				sprite.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
				// en passant: the captured pawn stands one rank behind the target square
				if (renderer.playerColor == 0) {
					renderer.removeCapturedOnBottom(1);
					List<BoardRenderer.Sprite> captures = renderer.sidePieces1;
					to += 8;
					captures.add(new BoardRenderer.Sprite(BoardRenderer.whitePawn, BoardGeometry.squareCenter(to, renderer.playerColor), new float[]{1.0F, 1.0F}));
				}
				else {
					renderer.removeCapturedOnBottom(9);
					List<BoardRenderer.Sprite> captures = renderer.sidePieces1;
					to -= 8;
					captures.add(new BoardRenderer.Sprite(BoardRenderer.blackPawn, BoardGeometry.squareCenter(to, renderer.playerColor), new float[]{1.0F, 1.0F}));
				}
			}
			else {
				BoardRenderer.Sprite sprite = renderer.findInRightList(to);
				renderer.animatingPieces.add(sprite);
				sprite.startOffset = BoardGeometry.squareCenter(to, renderer.playerColor);
				sprite.targetOffset = BoardGeometry.squareCenter(from, renderer.playerColor);
				if (kind == 16384) {
					gl.Sprite model;
					if (renderer.playerColor == 0) {
						model = BoardRenderer.blackPawn;
					}
					else {
						model = BoardRenderer.whitePawn;
					}
					sprite.texture = model;
					sprite.typeCode = BoardRenderer.pieceTypeCode(model);
				}
				if (piece != 0) {
					renderer.removeCapturedOnBottom(piece);
					renderer.sidePieces1.add(new BoardRenderer.Sprite(renderer.pieceByCode(piece), BoardGeometry.squareCenter(to, renderer.playerColor), new float[]{1.0F, 1.0F}));
				}
			}
		}
		else {
			// Renderer busy: after 20 ms a new MoveTask with the same data is queued on the
			// surface, and it checks idleness again, so it repeats until the renderer is idle.
			priorStatePresenter.handler.postDelayed(new Runnable() {

				public void run() {
					BoardView presenter = MoveTask.this.presenter;
					int[] d = moveData;
					presenter.surface.queueEvent(new MoveTask(presenter, d, legalTargets, moveFlags));
				}
			}, 20);
		}
	}
}
