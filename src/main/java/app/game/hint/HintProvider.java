package app.game.hint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Backgammon results: one row per level (Easy, Medium, Hard) with its match, win and loss
 * counts.
 */
public class HintProvider extends SQLiteOpenHelper {
    public static final String[] LEVELS = {"Easy", "Medium", "Hard"};
    public String tableName = "BackgammonGamesResultsStatisticsTable";

    public HintProvider(Context context) {
        super(context, "BackgammonGamesResultsStatisticsDatabase", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Level TEXT, NumberOfGames INTEGER, NumberOfWins INTEGER, NumberOfLosses INTEGER)");
        // The level rows exist from the start; prepare only updates them.
        for (String level : LEVELS) {
            ContentValues values = new ContentValues();
            values.put("Level", level);
            values.put("NumberOfGames", 0);
            values.put("NumberOfWins", 0);
            values.put("NumberOfLosses", 0);
            db.insert(tableName, null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * Counts one finished match for level 1..3: outcome 1 is a win, 2 a loss (an abandoned match
     * counts as lost). Returns the level's {games, wins}.
     */
    public int[] prepare(int level, int outcome) {
        int[] counts = read()[level - 1];
        counts[0]++;
        if (outcome == 1) counts[1]++;
        else counts[2]++;
        ContentValues values = new ContentValues();
        values.put("NumberOfGames", counts[0]);
        values.put("NumberOfWins", counts[1]);
        values.put("NumberOfLosses", counts[2]);
        SQLiteDatabase db = getWritableDatabase();
        db.update(tableName, values, "Level = ?", new String[]{LEVELS[level - 1]});
        db.close();
        return new int[]{counts[0], counts[1]};
    }

    /** {games, wins, losses} per level, Easy first. */
    public int[][] read() {
        int[][] counts = new int[3][3];
        SQLiteDatabase db = getReadableDatabase();
        for (int i = 0; i < 3; i++) {
            Cursor cursor = db.query(tableName, null, "Level = ?", new String[]{LEVELS[i]}, null, null, null);
            if (cursor.moveToFirst()) {
                counts[i][0] = cursor.getInt(cursor.getColumnIndexOrThrow("NumberOfGames"));
                counts[i][1] = cursor.getInt(cursor.getColumnIndexOrThrow("NumberOfWins"));
                counts[i][2] = cursor.getInt(cursor.getColumnIndexOrThrow("NumberOfLosses"));
            }
            cursor.close();
        }
        return counts;
    }
}
