/*
 * Keeps a game's moves as rows of one SQLite table and replays them into a CompactBoardMills to
 * rebuild the state. The gameOver flag is held only in memory and follows rows whose player code
 * is 2. Exceptions in nextPlayer, saveMove, loadState and undoLastMoves call reset, which drops
 * and recreates the table.
 */
package app.morris.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.game.gl.CompactBoardMills;
import app.game.gl.GameState;

import java.util.ArrayList;
import java.util.List;

public class MorrisEasy12Database extends MorrisDatabase {

	public String tableName;
	public boolean gameOver;

	public MorrisEasy12Database(Context context) {
		super(context, "MorrisGameStateDatabaseEasy12");
		tableName = "MorrisMovesTableEasy12";
		gameOver = false;
	}

	// Query number of entries
	@Override
	public boolean hasMoves() {
		SQLiteDatabase db = getReadableDatabase();
		int count = (int) DatabaseUtils.queryNumEntries(db, tableName);
		db.close();
		return count != 0;
	}

	@Override
	public boolean isGameOver() {
		return gameOver;
	}

	@Override
	public void reset() {
		gameOver = false;
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		db.execSQL("VACUUM");
		onCreate(db);
	}

	@Override
	public int nextPlayer() {
		int turn;
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Reads PlayerToMove (column 1) of the first row the query returns; 2 maps to 1 and
			// any other value to 2. An empty table makes getInt throw, so the table is reset and
			// -1 returned.
			c = db.rawQuery("SELECT * FROM " + tableName, null);
			c.moveToFirst();
			turn = c.getInt(1);
			c.close();
			db.close();
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			reset();
			return -1;
		}
		if (turn == 2) {
			return 1;
		}
		return 2;
	}

	@Override
	public void saveMove(int p, int t, int m0, int m1) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("PlayerToMove", p);
			values.put("MoveType", t);
			values.put("Move0", m0);
			values.put("Move1", m1);
			db.insert(tableName, null, values);
			// A row for player 2 sets gameOver at once, the same rule loadState applies when
			// replaying.
			if (p == 2) {
				gameOver = true;
			}
			db.close();
		} catch (Exception e) {
			reset();
		}
	}

	@Override
	public GameState loadState() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			CompactBoardMills state = new CompactBoardMills();
			Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);
			c.moveToFirst();
			// Column indices follow onCreate: 0 _id, 1 PlayerToMove, 2 MoveType, 3 Move0, 4 Move1.
			// MoveType 1 replays a two-value move, any other type a put of Move0 alone. On an
			// empty table the loop never runs and a fresh state is returned.
			while (!c.isAfterLast()) {
				int turn = c.getInt(1);
				if (turn == 2) {
					gameOver = true;
				}
				if (c.getInt(2) == 1) {
					// move
					if (turn == 1) {
						state.canMove(new int[] { c.getInt(3), c.getInt(4) });
					} else {
						state.isValidMove(new int[] { c.getInt(3), c.getInt(4) });
					}
				} else {
					// put
					if (turn == 1) {
						state.isMarked(c.getInt(3));
					} else {
						state.isLocked(c.getInt(3));
					}
				}
				c.moveToNext();
			}
			c.close();
			db.close();
			return state;
		} catch (Exception e) {
			reset();
		}
		return null;
	}

	// will not test for actual gamestate
	@Override
	public List<int[]> undoLastMoves() {
		Cursor c = null;
		try {
			gameOver = false;
			SQLiteDatabase db = getWritableDatabase();
			List<int[]> undoMoves = new ArrayList<int[]>();
			c = db.rawQuery("SELECT * FROM " + tableName, null);
			// Collects rows newest first, back to and including the nearest row for player 2, and
			// id ends at the earliest one. Example: players 1,2,1,1 at ids 1 to 4 collect ids 4,
			// 3, 2, delete ids 2 and up, and leave gameOver false. An empty table resets and
			// returns null.
			c.moveToLast();
			int id = c.getInt(0);
			undoMoves.add(new int[] { c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4) });
			while (c.getInt(1) != 2 && c.moveToPrevious()) {
				id = c.getInt(0);
				undoMoves.add(new int[] { c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4) });
			}
			while (c.moveToPrevious()) {
				if (c.getInt(1) == 2) {
					gameOver = true;
					break;
				}
			}
			db.execSQL("DELETE FROM " + tableName + " WHERE _id >= " + id);
			c.close();
			db.close();
			return undoMoves;
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			reset();
		}
		return null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(tableName).append(" (").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("PlayerToMove").append(" INTEGER, ").append("MoveType").append(" INTEGER, ");
		// The cursor reads depend on this column order, so reordering columns breaks them.
		db.execSQL(sql.append("Move0").append(" INTEGER, ").append("Move1").append(" INTEGER)").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int i, int i1) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}

}
