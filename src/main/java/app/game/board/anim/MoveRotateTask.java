/*
 * Runnable that applies a rotation to the board renderer. It flags the controller state as
 * rotated, clears the selection and enters the ROTATING stage. It then rewires the edge list and
 * side lists 1 to 3 by how many quarter steps the new rotation lies from the renderer's current
 * side, and finally calls updateLayout. The three new edge pieces take their kinds from
 * moves[0..2], so moves must hold at least three entries.
 */
package app.game.board.anim;

import app.game.board.BoardStage;
import app.game.board.model.PieceKind;

public class MoveRotateTask implements Runnable {

	public final BoardController owner;
	public final int rotation;
	public final PieceKind[] moves;

	public MoveRotateTask(BoardController owner_, int rotation_, PieceKind[] moves_) {
		owner = owner_;
		rotation = rotation_;
		moves = moves_;
	}

	@Override
    public void run() {
    	owner.state.rotated = true;
    	owner.renderer.selection = null;
    	owner.renderer.stage = BoardStage.ROTATING;
    	owner.renderer.changeState(3);

    	BoardRenderer anim = owner.renderer;
    	int rotation_ = rotation;
    	anim.rotating = true;

    	// Update internal 3D coordinates.   
    	int scrollDiff = (rotation_ + 4 - anim.side) % 4;
    	// scrollDiff counts quarter steps forward from side to rotation, and the added 4 keeps the
    	// sum non-negative; e.g. side 1 and rotation 3 give (3+4-1)%4 = 2. With both values in
    	// 0..3 the result is in 0..3. A negative sum leaves a negative remainder that matches no
    	// case, and case 0 leaves every list as it was.
    	switch(scrollDiff) {
    	case 0: break;
    	// Each list moves on by one triple. Side 1 gains three blanks at the edge pieces'
    	// coordinates, side 2 gains side 1's first three Piece objects and side 3 gains side 2's,
    	// all by reference. The edge list gains new move pieces at side 3's first three
    	// coordinates, in reverse order. Every read uses indices 0 to 2, so the front removals
    	// wait until the end, because removing earlier would shift heads that are still to be
    	// read.
    	case 1:
    		// Shift the pieces one side forward.
    		anim.sidePieces.get(1).add(new BoardRenderer.Piece(anim.edgePieces.get(2).x, anim.edgePieces.get(2).y, anim.edgePieces.get(2).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(1).add(new BoardRenderer.Piece(anim.edgePieces.get(1).x, anim.edgePieces.get(1).y, anim.edgePieces.get(1).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(1).add(new BoardRenderer.Piece(anim.edgePieces.get(0).x, anim.edgePieces.get(0).y, anim.edgePieces.get(0).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(2).add(anim.sidePieces.get(1).get(0));
    		anim.sidePieces.get(2).add(anim.sidePieces.get(1).get(1));
    		anim.sidePieces.get(2).add(anim.sidePieces.get(1).get(2));
    		anim.sidePieces.get(3).add(anim.sidePieces.get(2).get(0));
    		anim.sidePieces.get(3).add(anim.sidePieces.get(2).get(1));
    		anim.sidePieces.get(3).add(anim.sidePieces.get(2).get(2));
    		anim.edgePieces.add(new BoardRenderer.Piece(anim.sidePieces.get(3).get(2).x, anim.sidePieces.get(3).get(2).y, anim.sidePieces.get(3).get(2).z, moves[0], anim.textureFor(moves[0])));
    		anim.edgePieces.add(new BoardRenderer.Piece(anim.sidePieces.get(3).get(1).x, anim.sidePieces.get(3).get(1).y, anim.sidePieces.get(3).get(1).z, moves[1], anim.textureFor(moves[1])));
    		anim.edgePieces.add(new BoardRenderer.Piece(anim.sidePieces.get(3).get(0).x, anim.sidePieces.get(3).get(0).y, anim.sidePieces.get(3).get(0).z, moves[2], anim.textureFor(moves[2])));
    		anim.edgePieces.subList(0, 3).clear();
    		anim.sidePieces.get(1).subList(0, 3).clear();
    		anim.sidePieces.get(2).subList(0, 3).clear();
    		anim.sidePieces.get(3).subList(0, 3).clear();

    		break;
    	// Blanks at the edge coordinates go to side 2, and sides 1 and 3 trade their first three
    	// pieces with the order reversed. New move pieces take side 2's old first three
    	// coordinates, again reversed. Appends touch only the tails, so each get(0..2) still reads
    	// an original head until the final clears.
    	case 2:
    		// Swap the opposite sides.
    		anim.sidePieces.get(2).add(new BoardRenderer.Piece(anim.edgePieces.get(2).x, anim.edgePieces.get(2).y, anim.edgePieces.get(2).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(2).add(new BoardRenderer.Piece(anim.edgePieces.get(1).x, anim.edgePieces.get(1).y, anim.edgePieces.get(1).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(2).add(new BoardRenderer.Piece(anim.edgePieces.get(0).x, anim.edgePieces.get(0).y, anim.edgePieces.get(0).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(1).add(anim.sidePieces.get(3).get(2));
    		anim.sidePieces.get(1).add(anim.sidePieces.get(3).get(1));
    		anim.sidePieces.get(1).add(anim.sidePieces.get(3).get(0));
    		anim.sidePieces.get(3).add(anim.sidePieces.get(1).get(2));
    		anim.sidePieces.get(3).add(anim.sidePieces.get(1).get(1));
    		anim.sidePieces.get(3).add(anim.sidePieces.get(1).get(0));
    		anim.edgePieces.add(new BoardRenderer.Piece(anim.sidePieces.get(2).get(2).x, anim.sidePieces.get(2).get(2).y, anim.sidePieces.get(2).get(2).z, moves[0], anim.textureFor(moves[0])));
    		anim.edgePieces.add(new BoardRenderer.Piece(anim.sidePieces.get(2).get(1).x, anim.sidePieces.get(2).get(1).y, anim.sidePieces.get(2).get(1).z, moves[1], anim.textureFor(moves[1])));
    		anim.edgePieces.add(new BoardRenderer.Piece(anim.sidePieces.get(2).get(0).x, anim.sidePieces.get(2).get(0).y, anim.sidePieces.get(2).get(0).z, moves[2], anim.textureFor(moves[2])));
    		anim.edgePieces.subList(0, 3).clear();
    		anim.sidePieces.get(1).subList(0, 3).clear();
    		anim.sidePieces.get(2).subList(0, 3).clear();
    		anim.sidePieces.get(3).subList(0, 3).clear();

    		break;
    	// This mirrors case 1 at the front of each list. Side 3 gets blanks at the edge
    	// coordinates, side 2 gets side 3's last three pieces, side 1 gets side 2's, and the edge
    	// list gets new move pieces at side 1's last three coordinates. After three prepends, a
    	// list's old tail sits at 13 to 15 only if that side held 13 pieces, and subList(3, 6)
    	// drops the old edge pieces only if there were 3.
    	case 3:
    		// Shift the pieces one side back.
    		anim.sidePieces.get(3).add(0, new BoardRenderer.Piece(anim.edgePieces.get(0).x, anim.edgePieces.get(0).y, anim.edgePieces.get(0).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(3).add(0, new BoardRenderer.Piece(anim.edgePieces.get(1).x, anim.edgePieces.get(1).y, anim.edgePieces.get(1).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(3).add(0, new BoardRenderer.Piece(anim.edgePieces.get(2).x, anim.edgePieces.get(2).y, anim.edgePieces.get(2).z, anim.blankPiece.kind, anim.blankPiece.texture));
    		anim.sidePieces.get(2).add(0, anim.sidePieces.get(3).get(13));
    		anim.sidePieces.get(2).add(0, anim.sidePieces.get(3).get(14));
    		anim.sidePieces.get(2).add(0, anim.sidePieces.get(3).get(15));
    		anim.sidePieces.get(1).add(0, anim.sidePieces.get(2).get(13));
    		anim.sidePieces.get(1).add(0, anim.sidePieces.get(2).get(14));
    		anim.sidePieces.get(1).add(0, anim.sidePieces.get(2).get(15));
    		anim.edgePieces.add(0, new BoardRenderer.Piece(anim.sidePieces.get(1).get(13).x, anim.sidePieces.get(1).get(13).y, anim.sidePieces.get(1).get(13).z, moves[2], anim.textureFor(moves[2])));
    		anim.edgePieces.add(0, new BoardRenderer.Piece(anim.sidePieces.get(1).get(14).x, anim.sidePieces.get(1).get(14).y, anim.sidePieces.get(1).get(14).z, moves[1], anim.textureFor(moves[1])));
    		anim.edgePieces.add(0, new BoardRenderer.Piece(anim.sidePieces.get(1).get(15).x, anim.sidePieces.get(1).get(15).y, anim.sidePieces.get(1).get(15).z, moves[0], anim.textureFor(moves[0])));
    		anim.edgePieces.subList(3, 6).clear();
    		anim.sidePieces.get(1).subList(13, 16).clear();
    		anim.sidePieces.get(2).subList(13, 16).clear();
    		anim.sidePieces.get(3).subList(13, 16).clear();

    		break;
    	}

		anim.updateLayout();
    }
}
