/*
 * Every method here runs `throw null`, which in Java throws a NullPointerException. Each call
 * therefore ends in that exception whatever its arguments, and none returns a value or changes
 * state.
 */
package app.game.gl;

import java.util.List;

public class GameState {

	public boolean isDone() {
	    throw null;
	}
	
	public int getSize() {
	    throw null;
	}
	
	public boolean isEnabled() {
	    throw null;
	}
	
	public boolean isVisible() {
		throw null;
	}
	
	public List<Integer> getIndices() {
	    throw null;
	}
	
	public List<Integer> getIndicesAt(int y) {
		throw null;
	}
	
	public int getIndex() {
		throw null;
	}
	
	public long getTime() {
		throw null;
	}
	
	public long getStartTime() {
		throw null;
	}
	
	public long getEndTime() {
		throw null;
	}

	public int getMode() {
	    throw null;
	}
	
	public long getDuration() {
	    throw null;
	}
	
	public List<Integer> getGroup(int index) {
	    throw null;
	}
	
	public int[] getColors(int index) {
	    throw null;
	}
	
	public boolean isLocked(int index) {
	    throw null;
	}
	
	public boolean isMarked(int index) {
	    throw null;
	}
	
	public int getLevel(int index) {
	    throw null;
	}
	
	public boolean canMove(int[] pos) {
	    throw null;
	}
	
	public boolean isValidMove(int[] pos) {
	    throw null;
	}

	public void setRegion(int x1, int y1, int x2, int y2) {
	    throw null;
	}
}
