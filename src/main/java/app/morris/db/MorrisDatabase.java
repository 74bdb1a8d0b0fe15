/*
 * Abstract SQLiteOpenHelper base whose methods, all overridden by the subclasses here, save,
 * replay and undo logged moves and report turn and game-over status.
 */
package app.morris.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.game.gl.GameState;

import java.util.List;

public abstract class MorrisDatabase extends SQLiteOpenHelper {

	public MorrisDatabase(Context context, String dbName) {
		// Schema version 1 with no cursor factory; raising the version makes the subclasses drop
		// their table in onUpgrade.
		super(context, dbName, null, 1);
	}

	public boolean hasMoves() {
		throw null;
	}

	public boolean isGameOver() {
		throw null;
	}

	public void reset() {
		throw null;
	}

	public int nextPlayer() {
		throw null;
	}

	public void saveMove(int p, int t, int m0, int m1) {
		throw null;
	}

	public GameState loadState() {
		throw null;
	}

	public List<int[]> undoLastMoves() {
		throw null;
	}

}
