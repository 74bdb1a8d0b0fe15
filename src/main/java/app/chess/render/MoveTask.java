package app.chess.render;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import app.chess.core.model.PieceModel;
import java.util.List;

public class MoveTask
implements Runnable {

	public final BoardView presenter;
	public final int[] moveData;
	public final List legalTargets;
	public final int moveFlags;


	public MoveTask(BoardView presenter, int[] moveData, List legalTargets, int moveFlags) {
		this.presenter = presenter;
		this.moveData = moveData;
		this.legalTargets = legalTargets;
		this.moveFlags = moveFlags;
	}


	/**
	 * Sets up the renderer's animation for one move. The task re-queues itself while the renderer
	 * is busy, so one animation never overwrites another that is still running.
	 */
	public void run() {
		BoardView priorStatePresenter = presenter;
		if (priorStatePresenter.renderer.isIdle()) {
			BoardRenderer renderer = priorStatePresenter.renderer;
			// Layout: [0] side (2 means side two), [1] encoded move, [2] previous move, [3] piece
			// code shown as captured, 0 for none.
			int[] d = moveData;
			boolean sideTwo = d[0] == 2;
			int move = d[1];
			int previousMove = d[2];
			int piece = d[3];
			// The start time is set and old sprites, markers and effects are cleared before new
			// ones are added, so nothing from the last move is drawn again.
			renderer.moveStartTime = System.currentTimeMillis();
			renderer.markers.clear();
			renderer.movingPieces.clear();
			renderer.effects.clear();
			renderer.previousMove = previousMove;
			renderer.legalMoves = legalTargets;
			renderer.moveFlags = moveFlags;
			renderer.setMoveHints(-1, null);
			renderer.setHighlightMode(0);
			renderer.setOverlayVisible(false);
			// the top two bits hold the move kind, the low twelve bits the from and to squares
			int kind = move & 0xc000;
			int from = move >>> 6 & 0x3f;
			int to = move & 0x3f;
			int style = ChessRules.MoveTables.styles[from][to];
			// Castling always uses style 2. Other moves look their style up by from and to square.
			renderer.moveStyle = BoardGeometry.moveStyle(kind == 49152 ? 2 : style);
			if (sideTwo) {
				if (kind == 49152) {
					// castling: the king lands two squares over, the rook next to it
					if (to > from) {
						int kingSquare = from + 2;
						// Sprites are looked up at their end square and given the from position as
						// their start, so the board already holds the piece where it lands.
						BoardRenderer.PieceSprite king = renderer.sideTwoPiece(kingSquare);
						renderer.movingPieces.add(king);
						king.endPosition = BoardGeometry.positionOf(kingSquare, renderer.orientation);
						king.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
						int rookSquare = from + 1;
						BoardRenderer.PieceSprite rook = renderer.sideTwoPiece(rookSquare);
						renderer.movingPieces.add(rook);
						rook.endPosition = BoardGeometry.positionOf(rookSquare, renderer.orientation);
						// Here `to` is the rook's own square. Example: from 4, to 7 puts the king
						// on 6 and the rook on 5.
						rook.startPosition = BoardGeometry.positionOf(to, renderer.orientation);
					}
					else {
						int kingSquare = from - 2;
						BoardRenderer.PieceSprite king = renderer.sideTwoPiece(kingSquare);
						renderer.movingPieces.add(king);
						king.endPosition = BoardGeometry.positionOf(kingSquare, renderer.orientation);
						king.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
						int rookSquare = from - 1;
						BoardRenderer.PieceSprite rook = renderer.sideTwoPiece(rookSquare);
						renderer.movingPieces.add(rook);
						rook.endPosition = BoardGeometry.positionOf(rookSquare, renderer.orientation);
						rook.startPosition = BoardGeometry.positionOf(to, renderer.orientation);
					}
				}
				else if (kind == 32768) {
					BoardRenderer.PieceSprite sprite = renderer.sideTwoPiece(to);
					renderer.movingPieces.add(sprite);
					sprite.endPosition = BoardGeometry.positionOf(to, renderer.orientation);
					sprite.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
					// en passant: the captured pawn stands one rank behind the target square
					if (renderer.orientation == 0) {
						// The captured pawn's code, model and one-rank offset depend on
						// orientation. The side-one branch mirrors these choices.
						renderer.addSideTwoCapture(9);
						List<BoardRenderer.PieceSprite> captures = renderer.sideTwoCaptures;
						to -= 8;
						captures.add(new BoardRenderer.PieceSprite(BoardRenderer.blackPawn, BoardGeometry.positionOf(to, renderer.orientation), new float[]{1.0F, 1.0F}));
					}
					else {
						renderer.addSideTwoCapture(1);
						List<BoardRenderer.PieceSprite> captures = renderer.sideTwoCaptures;
						to += 8;
						captures.add(new BoardRenderer.PieceSprite(BoardRenderer.whitePawn, BoardGeometry.positionOf(to, renderer.orientation), new float[]{1.0F, 1.0F}));
					}
				}
				else {
					BoardRenderer.PieceSprite sprite = renderer.sideTwoPiece(to);
					renderer.movingPieces.add(sprite);
					sprite.endPosition = BoardGeometry.positionOf(to, renderer.orientation);
					sprite.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
					// For kind 0x4000 the moving sprite is redrawn as a pawn whose colour depends
					// on orientation and side.
					if (kind == 16384) {
						PieceModel model;
						if (renderer.orientation == 0) {
							model = BoardRenderer.whitePawn;
						}
						else {
							model = BoardRenderer.blackPawn;
						}
						sprite.model = model;
						sprite.modelData = BoardRenderer.dataFor(model);
					}
					// A non-zero code draws the captured piece on the destination square.
					if (piece != 0) {
						renderer.addSideTwoCapture(piece);
						renderer.sideTwoCaptures.add(new BoardRenderer.PieceSprite(renderer.modelForPiece(piece), BoardGeometry.positionOf(to, renderer.orientation), new float[]{1.0F, 1.0F}));
					}
				}
			}
			else if (kind == 49152) {
				// castling: the king lands two squares over, the rook next to it
				if (to > from) {
					int kingSquare = from + 2;
					BoardRenderer.PieceSprite king = renderer.sideOnePiece(kingSquare);
					renderer.movingPieces.add(king);
					king.endPosition = BoardGeometry.positionOf(kingSquare, renderer.orientation);
					king.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
					int rookSquare = from + 1;
					BoardRenderer.PieceSprite rook = renderer.sideOnePiece(rookSquare);
					renderer.movingPieces.add(rook);
					rook.endPosition = BoardGeometry.positionOf(rookSquare, renderer.orientation);
					rook.startPosition = BoardGeometry.positionOf(to, renderer.orientation);
				}
				else {
					int kingSquare = from - 2;
					BoardRenderer.PieceSprite king = renderer.sideOnePiece(kingSquare);
					renderer.movingPieces.add(king);
					king.endPosition = BoardGeometry.positionOf(kingSquare, renderer.orientation);
					king.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
					int rookSquare = from - 1;
					BoardRenderer.PieceSprite rook = renderer.sideOnePiece(rookSquare);
					renderer.movingPieces.add(rook);
					rook.endPosition = BoardGeometry.positionOf(rookSquare, renderer.orientation);
					rook.startPosition = BoardGeometry.positionOf(to, renderer.orientation);
				}
			}
			else if (kind == 32768) {
				BoardRenderer.PieceSprite sprite = renderer.sideOnePiece(to);
				renderer.movingPieces.add(sprite);
				sprite.endPosition = BoardGeometry.positionOf(to, renderer.orientation);
				sprite.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
				// en passant: the captured pawn stands one rank behind the target square
				if (renderer.orientation == 0) {
					renderer.addSideOneCapture(1);
					List<BoardRenderer.PieceSprite> captures = renderer.sideOneCaptures;
					to += 8;
					captures.add(new BoardRenderer.PieceSprite(BoardRenderer.whitePawn, BoardGeometry.positionOf(to, renderer.orientation), new float[]{1.0F, 1.0F}));
				}
				else {
					renderer.addSideOneCapture(9);
					List<BoardRenderer.PieceSprite> captures = renderer.sideOneCaptures;
					to -= 8;
					captures.add(new BoardRenderer.PieceSprite(BoardRenderer.blackPawn, BoardGeometry.positionOf(to, renderer.orientation), new float[]{1.0F, 1.0F}));
				}
			}
			else {
				BoardRenderer.PieceSprite sprite = renderer.sideOnePiece(to);
				renderer.movingPieces.add(sprite);
				sprite.endPosition = BoardGeometry.positionOf(to, renderer.orientation);
				sprite.startPosition = BoardGeometry.positionOf(from, renderer.orientation);
				if (kind == 16384) {
					PieceModel model;
					if (renderer.orientation == 0) {
						model = BoardRenderer.blackPawn;
					}
					else {
						model = BoardRenderer.whitePawn;
					}
					sprite.model = model;
					sprite.modelData = BoardRenderer.dataFor(model);
				}
				if (piece != 0) {
					renderer.addSideOneCapture(piece);
					renderer.sideOneCaptures.add(new BoardRenderer.PieceSprite(renderer.modelForPiece(piece), BoardGeometry.positionOf(to, renderer.orientation), new float[]{1.0F, 1.0F}));
				}
			}
		}
		else {
			// Retries every 20 ms through the handler. The new task goes back onto the surface's
			// queue with the same data.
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
