/*
 * Stores one level's match as an ordered log in an SQLite table and rebuilds a GameController from
 * it. record appends a row of side, action code and space-separated integer params. attach reads
 * the rows in _id order and replays them: roll rows set the dice and state, cube and resignation
 * rows move the cube and may end a game through win, and move rows apply from/to pairs to the
 * engine's checker arrays. reset empties the table, and isReady reports whether any row exists.
 * Each subclass passes its own database name, so every level keeps its own file.
 */
package app.dice.game.players;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.dice.game.GameRules;
import app.dice.game.turn.GameController;

/**
 * The saved match of one level: every roll, cube and resignation action and every finished turn
 * is a row, and a restored match replays them. Actions: 1 opening roll, 2 roll, 3 double, 4 its
 * answer, 5 resignation, 6 its answer, 7 a turn's moves. Side 2 is the human, 1 the computer.
 */
public abstract class PlayerStrategy extends SQLiteOpenHelper {

    public static final String TABLE = "Actions";

    public PlayerStrategy(Context context, String name) {
        // Version 1: onUpgrade runs only when the number passed here is raised.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id gives the insertion order that attach replays by.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Side INTEGER, Action INTEGER, Params TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema change drops the saved match instead of converting it.
        reset();
    }

    /** A match of this level is saved. */
    public boolean isReady() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        cursor.moveToFirst();
        // COUNT(*) always returns one row; any row, even a lone opening roll, counts as a saved
        // match.
        boolean saved = cursor.getInt(0) > 0;
        cursor.close();
        return saved;
    }

    public void record(int side, int action, int[] params) {
        // Params {3, 5} are stored as "3 5"; null or empty params are stored as "", which attach
        // parses into an empty array.
        StringBuilder text = new StringBuilder();
        if (params != null) {
            for (int v : params) text.append(v).append(' ');
        }
        ContentValues values = new ContentValues();
        values.put("Side", side);
        values.put("Action", action);
        values.put("Params", text.toString().trim());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Drops the saved match. */
    public void reset() {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE);
    }

    /** Puts the controller where the saved match stopped. */
    public void attach(GameController c) {
        GameRules.Engine engine = c.rules.engine;
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        // Scores and the Crawford flag start from zero because the whole match is replayed from
        // its first row.
        c.positions = new int[2];
        c.reachedEnd = false;
        while (cursor.moveToNext()) {
            int side = cursor.getInt(cursor.getColumnIndexOrThrow("Side"));
            int action = cursor.getInt(cursor.getColumnIndexOrThrow("Action"));
            String text = cursor.getString(cursor.getColumnIndexOrThrow("Params"));
            String[] parts = text.isEmpty() ? new String[0] : text.split(" ");
            int[] p = new int[parts.length];
            for (int i = 0; i < p.length; i++) p[i] = Integer.parseInt(parts[i]);
            boolean human = side == GameRules.HUMAN;
            switch (action) {
                case 1:
                    // Opening roll: fresh position, cube back to 1 and centred (moveMode 1),
                    // lastRoll -1; the state depends on which die is higher, so 6 and 2 sets
                    // needsFlip and state 5.
                    engine.reset(true);
                    c.multiplier = 1;
                    c.moveMode = 1;
                    c.lastRoll = -1;
                    c.dice = p;
                    c.needsFlip = p[0] > p[1];
                    c.state = c.needsFlip ? 5 : 8;
                    break;
                case 2:
                    c.dice = p;
                    c.state = human ? 5 : 8;
                    c.needsFlip = human;
                    break;
                case 3:
                    // A double: moveMode 2 when the human offers, 3 when the computer does; the
                    // renderer shows these as twice the multiplier.
                    c.moveMode = human ? 2 : 3;
                    c.state = human ? 12 : 10;
                    break;
                case 4:
                    // Params 1 means taken: the cube doubles and goes to the taker (moveMode 4
                    // human, 5 computer). Otherwise the doubler wins one point times the undoubled
                    // cube, so a dropped cube of 2 gives 2 points.
                    if (p[0] == 1) {
                        c.multiplier *= 2;
                        c.moveMode = human ? 4 : 5;
                        c.state = human ? 7 : 4;
                    } else {
                        c.moveMode = 1;
                        win(c, !human, 1);
                    }
                    break;
                case 5:
                    // The points offered are kept by side: the human's in pendingRoll, the
                    // computer's in lastRoll; the answer row reads the opponent's.
                    if (human) {
                        c.pendingRoll = p[0];
                        c.state = 11;
                    } else {
                        c.lastRoll = p[0];
                        c.state = 9;
                    }
                    break;
                case 6:
                    if (p[0] == 1) {
                        // Accepted: the answering side wins the points its opponent offered.
                        win(c, human, human ? c.lastRoll : c.pendingRoll);
                    } else {
                        c.state = human ? 7 : 4;
                    }
                    break;
                case 7:
                    // The hit is tested before each move: a lone opposing checker on 25 - to; e.g.
                    // a human move 8→3 hits when mode[22] is 1.
                    for (int i = 0; i + 1 < p.length; i += 2) {
                        int[] me = human ? engine.size : engine.mode, other = human ? engine.mode : engine.size;
                        GameRules.Engine.move(me, other, p[i], p[i + 1], engine.hits(me, other, p[i + 1]));
                    }
                    if (engine.isGameOver()) {
                        int value = engine.gameValue();
                        // gameValue is positive when the computer won, so a negative value is the
                        // human's win; its magnitude is 1..3.
                        win(c, value < 0, Math.abs(value));
                    } else {
                        c.state = human ? 7 : 4;
                    }
                    break;
            }
        }
        cursor.close();
        c.moveHistory.clear();
    }

    /** The game's winner scores points times the cube; the Crawford game is marked as the controller does. */
    static void win(GameController c, boolean human, int points) {
        // Index 0 is the human's score, 1 the computer's; reachedEnd is set when the other side's
        // score stands at boardSize - 1 before the points are added. A gammon (2) with cube 2 adds
        // 4.
        if (c.positions[human ? 1 : 0] == c.boardSize - 1) c.reachedEnd = true;
        c.positions[human ? 0 : 1] += points * c.multiplier;
        // Every finished game leaves the controller in state 1.
        c.state = 1;
    }
}
