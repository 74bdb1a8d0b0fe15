/*
 * Runnable that lifts one piece off side 0. It stamps the selection time, clears dragging, keeps
 * the piece's coordinates and moves it into removedPieces along with the current side. Every piece
 * left on side 0 then gets a current and a target position in one row.
 */
package app.game.board.anim;

import android.os.SystemClock;

import java.util.Iterator;

import math.LayoutUtils;

public class PieceSelectTask implements Runnable {

	public final BoardController owner;
	public final BoardRenderer.Piece piece;

	public PieceSelectTask(BoardController owner_, BoardRenderer.Piece piece_) {
		owner = owner_;
		piece = piece_;
	}

	@Override
	public void run() {
		BoardRenderer anim = owner.renderer;
    	anim.selectTime = SystemClock.uptimeMillis();
    	anim.dragging = false;

    	anim.selectedPosition = new float[]{piece.x, piece.y, piece.z};
    	anim.sidePieces.get(0).remove(piece);
    	anim.removedPieces.add(piece);
    	anim.removedSides.add(anim.side);

    	// Both position lists are filled by walking side 0 in list order, so entry i of each
    	// belongs to the same piece.
    	anim.piecePositions.get(0).clear();
        Iterator<BoardRenderer.Piece> iter = anim.sidePieces.get(0).iterator();
        while (iter.hasNext()) {
        	BoardRenderer.Piece p = iter.next();
        	anim.piecePositions.get(0).add(new float[]{p.x, p.y, p.z});
        }

        // Lay out the remaining pieces in a row: evenly spaced if they fit, else spread over the free width.
    	anim.targetPositions.get(0).clear();
    	int pieceSize = anim.sidePieces.get(0).size();
    	float psFl = (float) pieceSize;
    	// The pieces fit when count*spacing stays under 2*(1-margin). E.g. margin 0.1 and spacing
    	// 0.2 give a limit of 9, and 3 pieces sit at x = -0.2, 0, 0.2.
    	if (psFl < 2f * (1f - anim.margin) / anim.spacing) {
    		for (int posIdx=0; (float) posIdx<pieceSize; ++posIdx) {
    			float x = anim.spacing * ((1f - psFl) / 2f + (float) posIdx);
    			float y = -anim.halfHeight + anim.baseOffset + anim.pieceHeight / 2f;
    			anim.targetPositions.get(0).add(new float[]{x, y, 0f});
    		}
    	}
    	else {
    		float space = 2f * (1f - anim.margin) - anim.spacing;
    		float left = -space / 2f;
    		for (int posIdx=0; posIdx<pieceSize; ++posIdx) {
    			float x = LayoutUtils.distribute((float) posIdx, pieceSize - 1, space, left);
    			float y = -anim.halfHeight + anim.baseOffset + anim.pieceHeight / 2f;
    			anim.targetPositions.get(0).add(new float[]{x, y, 0f});
    		}
    	}
    }
}
