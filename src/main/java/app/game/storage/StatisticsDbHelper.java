/*
 * Keeps per-difficulty game statistics in SQLite. Creating the database seeds one zeroed row each
 * for Easy, Medium and Hard. recordResult reads a level's row, adds one game plus one outcome
 * counter, writes the row back and returns the new game and win totals. An upgrade drops the table
 * and reseeds it, so all stored counts start again from zero.
 */
package app.game.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import math.LayoutUtils;

public class StatisticsDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "SpadesGamesResultsStatisticsDatabase";
    /**
     * Every query and insert reads this field, so changing it after the database exists points
     * them at a different table.
     */
    public String tableName = "SpadesGamesResultsStatisticsTable";

    public StatisticsDbHelper(Context context) {
        // Schema version 1; passing a higher number triggers onUpgrade, which wipes the stored
        // counts.
        super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory) null, 1);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // The statement pieces name an autoincrement _id key, a Level text column and four integer
        // counters, with no uniqueness constraint on Level.
        StringBuilder query = LayoutUtils.startBuilder("CREATE TABLE IF NOT EXISTS ");
        LayoutUtils.appendAll(query, this.tableName, " (", "_id", " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        LayoutUtils.appendAll(query, "Level", " TEXT, ", "NumberOfGames", " INTEGER, ");
        LayoutUtils.appendAll(query, "NumberOfWins", " INTEGER, ", "NumberOfDraws", " INTEGER, ");
        db.execSQL(query.append("NumberOfLosses").append(" INTEGER)").toString());
        // recordResult calls moveToFirst and reads the row with no fallback, so each level needs
        // its row seeded here.
        insertLevelRow(db, "Easy");
        insertLevelRow(db, "Medium");
        insertLevelRow(db, "Hard");
    }

    /**
     * Inserts a row with all four counters at zero; because Level is not unique, a second call for
     * the same name adds a second row.
     */
    public final void insertLevelRow(SQLiteDatabase db, String levelName) {
        ContentValues values = new ContentValues();
        values.put("Level", levelName);
        // Boxing to Integer selects the Integer overload of ContentValues.put.
        Integer zero = 0;
        values.put("NumberOfGames", zero);
        values.put("NumberOfWins", zero);
        values.put("NumberOfDraws", zero);
        values.put("NumberOfLosses", zero);
        db.insert(this.tableName, null, values);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table, then rebuilds it with fresh zeroed rows.
        db.execSQL(LayoutUtils.startBuilder("DROP TABLE IF EXISTS ").append(this.tableName).toString());
        // Reuses onCreate, which rebuilds the table and reinserts the three zeroed level rows.
        onCreate(db);
    }

    /** Counts one finished game for the level; returns the new game and win totals. */
    public int[] recordResult(int mode, int outcome) {
        // Modes map 1 to Easy, 2 to Medium and 3 to Hard.
        String levelName = null;
        SQLiteDatabase db = getWritableDatabase();
        if (mode == 1) {
            levelName = "Easy";
        } else if (mode == 2) {
            levelName = "Medium";
        } else if (mode == 3) {
            levelName = "Hard";
        }
        StringBuilder query = LayoutUtils.startBuilder("SELECT * FROM ");
        LayoutUtils.appendAll(query, this.tableName, " WHERE ", "Level", " = '");
        Cursor cursor = LayoutUtils.queryWith(query, levelName, "'", db, null);
        cursor.moveToFirst();
        // The game count always rises by one. Outcome 1 adds a win, 0 a draw and -1 a loss; any
        // other outcome counts the game only. For example, a row with 4 games and 2 wins given
        // outcome 1 returns {5, 3}.
        int numberOfGames = cursor.getInt(cursor.getColumnIndex("NumberOfGames")) + 1;
        int numberOfWins = cursor.getInt(cursor.getColumnIndex("NumberOfWins"));
        if (outcome == 1) {
            numberOfWins++;
        }
        int numberOfDraws = cursor.getInt(cursor.getColumnIndex("NumberOfDraws"));
        if (outcome == 0) {
            numberOfDraws++;
        }
        int numberOfLosses = cursor.getInt(cursor.getColumnIndex("NumberOfLosses"));
        if (outcome == -1) {
            numberOfLosses++;
        }
        // The counts are already held in locals, so the cursor is closed before the update runs.
        cursor.close();
        int[] results = {numberOfGames, numberOfWins};
        ContentValues values = new ContentValues();
        values.put("Level", levelName);
        values.put("NumberOfGames", Integer.valueOf(numberOfGames));
        values.put("NumberOfWins", Integer.valueOf(numberOfWins));
        values.put("NumberOfDraws", Integer.valueOf(numberOfDraws));
        values.put("NumberOfLosses", Integer.valueOf(numberOfLosses));
        // Writes all four counters back to every row whose Level matches.
        db.update(this.tableName, values, LayoutUtils.concat("Level = '", levelName, "'"), null);
        db.close();
        return results;
    }
}
