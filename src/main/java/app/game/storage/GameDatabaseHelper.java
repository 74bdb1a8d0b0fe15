/*
 * A base SQLite helper that fixes the database at version 1 and declares save, load and rewind
 * operations. Each base method runs throw null, which raises a NullPointerException, so a subclass
 * must override every method it is called through.
 */
package app.game.storage;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.game.controller.BoardView;
import app.game.controller.GameController;

public abstract class GameDatabaseHelper extends SQLiteOpenHelper{

	public GameDatabaseHelper(Context context, String name) {
		// Passes a null cursor factory and version 1. Raising the version makes SQLiteOpenHelper
		// call the subclass's onUpgrade.
		super(context, name, null, 1);
	}

	public boolean hasInitialState() {
		throw null;
	}

	public boolean hasZeroPlayerMove() {
		throw null;
	}

	public void clearTables() {
		throw null;
	}

	public void saveInitialState(GameSnapshot snapshot) {
		throw null;
	}

	public void saveMove(int nextPlayerNumber, int moveType, long move) {
		throw null;
	}

	public void loadGame(GameController controller, BoardView renderer) {
		throw null;
	}

	public void rewindGame(GameController controller, BoardView renderer) {
		throw null;
	}

}
