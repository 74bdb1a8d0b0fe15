package app.game.hearts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps one Hearts results row per level (Easy, Medium, Hard): games played and how often the
 * player finished first, second, third and fourth.
 */
public class HeartsStatsHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "HeartsGamesResultsStatisticsDatabase";
    public String tableName = "HeartsGamesResultsStatisticsTable";

    /** The counted columns, in the order the statistics screen shows them. */
    public static final String[] COLUMNS = {"NumberOfGames", "NumberOfFirstPlaces", "NumberOfSecondPlaces",
            "NumberOfThirdPlaces", "NumberOfFourthPlaces"};

    public HeartsStatsHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, Level TEXT");
        for (String column : COLUMNS) {
            query.append(", ").append(column).append(" INTEGER");
        }
        db.execSQL(query.append(")").toString());
        // The level rows are seeded with zero counts; recordResult only updates them.
        for (int level = 1; level <= 3; level++) {
            ContentValues values = new ContentValues();
            values.put("Level", levelName(level));
            for (String column : COLUMNS) {
                values.put(column, 0);
            }
            db.insert(tableName, null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public static String levelName(int level) {
        return level == 1 ? "Easy" : level == 2 ? "Medium" : "Hard";
    }

    /** The five counts of the level, in COLUMNS order. */
    public int[] readLevel(int level) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(tableName, COLUMNS, "Level = ?", new String[] {levelName(level)}, null, null, null);
        int[] counts = new int[COLUMNS.length];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < COLUMNS.length; i++) {
                counts[i] = cursor.getInt(i);
            }
        }
        cursor.close();
        return counts;
    }

    /** Counts one finished game for the level with the player's place (1-4); returns the new counts. */
    public int[] recordResult(int level, int place) {
        int[] counts = readLevel(level);
        counts[0]++;
        counts[place]++;
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], counts[i]);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.update(tableName, values, "Level = ?", new String[] {levelName(level)});
        return counts;
    }
}
