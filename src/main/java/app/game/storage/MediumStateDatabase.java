/*
 * Stores one hand of the medium game in its own SQLite database and restores it. One serialized
 * GameSnapshot row is the hand's starting point and a moves table logs every later move. loadGame
 * applies the snapshot to Bridge and the controller, then replays each logged move. rewindGame
 * first cuts the log back to before player 0's last move, then replays what is left. The in-memory
 * firstPlayerMoved flag tracks whether seat 0 has moved, and every failure empties both tables.
 */
package app.game.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.game.draw.Bridge;
import app.game.controller.BoardView;
import app.game.controller.GameController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MediumStateDatabase extends GameDatabaseHelper {

    /**
     * Only one snapshot row is kept, since saveInitialState drops and recreates this table before
     * each insert.
     */
    public String initialStateTable = "SpadesInitialGameStateOfHandTableMedium";
    /**
     * Rows are replayed in _id order, and the _id also marks where rewindGame cuts the log.
     */
    public String movesTable = "SpadesMovesTableMedium";
    /**
     * Only in memory: saveMove sets it for seat 0, replays rebuild it, and clearTables and
     * saveInitialState reset it.
     */
    public boolean firstPlayerMoved = false;

    public MediumStateDatabase(Context context) {
        super(context, "SpadesGameStateDatabaseMedium");
    }

    @Override
    public boolean hasInitialState() {
        SQLiteDatabase db = getReadableDatabase();
        // Any row in the snapshot table means a saved hand exists.
        int entryCount = (int) DatabaseUtils
                .queryNumEntries(db, initialStateTable);
        db.close();
        return entryCount != 0;
    }

    @Override
    public boolean hasZeroPlayerMove() {
        // Reads the flag only, with no database query.
        return firstPlayerMoved;
    }

    @Override
    public void clearTables() {
        firstPlayerMoved = false;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(
                new StringBuilder().append("DROP TABLE IF EXISTS ")
                        .append(initialStateTable).toString()
        );
        db.execSQL(
                new StringBuilder().append("DROP TABLE IF EXISTS ")
                        .append(movesTable).toString()
        );
        // Reclaims the file space of the dropped tables before onCreate makes them again.
        db.execSQL("VACUUM");
        onCreate(db);
    }

    @Override
    public void saveInitialState(GameSnapshot snapshot) {
        try {
            firstPlayerMoved = false;
            SQLiteDatabase db = getWritableDatabase();
            // Clears the previous hand's snapshot and moves so the new snapshot starts with an
            // empty log.
            db.execSQL("DROP TABLE IF EXISTS " + initialStateTable);
            db.execSQL("DROP TABLE IF EXISTS " + movesTable);
            onCreate(db);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // Java serialization; the bytes are read back with readObject when loading or
            // rewinding.
            oos.writeObject(snapshot);
            ContentValues values = new ContentValues();
            values.put("InitialGameState", baos.toByteArray());
            db.insert(initialStateTable, null, values);
            db.close();
        } catch (Exception e) {
            // Drops and recreates both tables if writing the snapshot fails.
            clearTables();
        }
    }

    @Override
    public void saveMove(int player, int type, long dataValue) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("PlayerNumberToMove", player);
            values.put("MoveType", type);
            // Stored as a 64-bit integer so two packed card codes fit in one value for a pass
            // move.
            values.put("Move", dataValue);
            db.insert(movesTable, null, values);
            // Only seat 0 sets the flag.
            if (player == 0) firstPlayerMoved = true;
            db.close();
        } catch (Exception e) {
            clearTables();
        }
    }

    @Override
    public void loadGame(GameController controller, BoardView boardView) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + initialStateTable, null);
            cursor.moveToFirst();
            // Column 1 holds the blob; an empty table makes getBlob throw, which ends up in
            // clearTables.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(1)));
            GameSnapshot snapshot = (GameSnapshot) ois.readObject();
            cursor.close();
            // Game mode sets the starting pass count; a logged pass overrides it.
            Bridge.passCount = controller.gameMode;
            Bridge.hands = Bridge.decodeAll(snapshot.bids);
            Bridge.cardCounts = snapshot.grid;
            Bridge.scores = snapshot.scoresA2;
            Bridge.bags = snapshot.scoresB2;
            controller.currentPlayer = controller.phase = snapshot.stage;
            controller.inProgress = false;
            // Lead seat follows the stage: stage 1 gives (1 + 1) % 4 = 2.
            Bridge.currentSeat = Bridge.leadSeat = (controller.currentPlayer + 1) % 4;
            // Mode 0 when Bridge.isFarBehind(0) is true; otherwise mode 1 with the hover index
            // reset to -1.
            if (Bridge.isFarBehind(0)) {
                boardView.touchHandler.mode = 0;
            } else {
                boardView.touchHandler.mode = 1;
                boardView.renderer.hoverIndex = -1;
            }
            cursor = db.rawQuery("SELECT * FROM " + movesTable, null);
            cursor.moveToFirst();
            // Replays all rows; with none, the loop body never runs.
            while (!cursor.isAfterLast()) {
                int pid = cursor.getInt(1);
                if (pid == 0) firstPlayerMoved = true;
                // Column 2 selects the move type and column 3 holds its value.
                switch (cursor.getInt(2)) {
                    case 1:
                        Bridge.bids[pid] = cursor.getInt(3);
                        controller.phase = pid;
                        break;
                    case 2:
                        Bridge.bids[pid] = 0;
                        Bridge.blindNil[pid] = true;
                        controller.phase = pid;
                        break;
                    case 3:
                        boardView.touchHandler.mode = 1;
                        boardView.renderer.hoverIndex = -1;
                        // Phase moves back one seat: player 2 gives (2 + 3) % 4 = 1.
                        controller.phase = (pid + 3) % 4;
                        break;
                    case 4:
                        long dv = cursor.getLong(3);
                        // Above 1 << 30 the value carries two codes, low 32 bits first and high 32
                        // bits second; otherwise one code. passCount is set to match.
                        if (dv > (1 << 30)) {
                            Bridge.passCount = 2;
                            Bridge.Card card1 = Bridge.decodeCard((int) dv);
                            Bridge.Card card2 = Bridge.decodeCard((int) (dv >> 32));
                            Bridge.passedCards[pid] = new Bridge.Card[]{card1, card2};
                        } else {
                            Bridge.passCount = 1;
                            Bridge.Card card = Bridge.decodeCard((int) dv);
                            Bridge.passedCards[pid] = new Bridge.Card[]{card};
                        }
                        // Exchange happens once the seat across, (pid + 2) % 4, has also passed.
                        // Seat 0 pairs with seat 2.
                        if (Bridge.passedCards[(pid + 2) % 4] != null) {
                            Bridge.passCards(Bridge.passedCards);
                        }
                        // Uses the snapshot stage: stage 3 gives phase 0.
                        controller.phase = (snapshot.stage + 1) % 4;
                        break;
                    default:
                        // Plays the logged card as the current seat, with touch mode 3.
                        boardView.touchHandler.mode = 3;
                        Bridge.currentSeat = pid;
                        Bridge.play(Bridge.decodeCard(cursor.getInt(3)));
                }
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // Any failure during the restore empties the saved hand.
            clearTables();
        }
    }

    @Override
    public void rewindGame(GameController controller, BoardView boardView) {
        try {
            // Flag is rebuilt from the moves that remain after the cut.
            firstPlayerMoved = false;
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + initialStateTable, null);
            cursor.moveToFirst();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(1)));
            GameSnapshot snapshot = (GameSnapshot) ois.readObject();
            cursor.close();
            Bridge.passCount = controller.gameMode;
            // Bridge.initAll runs before the snapshot is applied, which loadGame does not do.
            Bridge.initAll();
            Bridge.hands = Bridge.decodeAll(snapshot.bids);
            Bridge.cardCounts = snapshot.grid;
            Bridge.scores = snapshot.scoresA2;
            Bridge.bags = snapshot.scoresB2;
            controller.currentPlayer = controller.phase = snapshot.stage;
            controller.inProgress = false;
            Bridge.currentSeat = Bridge.leadSeat = (controller.currentPlayer + 1) % 4;
            if (Bridge.isFarBehind(0)) {
                boardView.touchHandler.mode = 0;
            } else {
                boardView.touchHandler.mode = 1;
                boardView.renderer.hoverIndex = -1;
            }
            cursor = db.rawQuery("SELECT * FROM " + movesTable, null);
            // An empty moves table leaves no row to read, so the hand is cleared.
            if (!cursor.moveToLast()) {
                cursor.close();
                db.close();
                clearTables();
                return;
            }
            int lastID = cursor.getInt(0);
            int lastPlayer = cursor.getInt(1);
            // walk back to the last move made by player 0 and drop it with everything after it
            while (lastPlayer != 0 && cursor.moveToPrevious()) {
                lastID = cursor.getInt(0);
                lastPlayer = cursor.getInt(1);
            }
            // Example: players 2, 3, 0, 1 in ids 7 to 10 stop the walk at id 9, so ids 9 and 10
            // are deleted. With no seat-0 row at all, every move goes.
            db.execSQL("DELETE FROM " + movesTable + " WHERE _id >= " + lastID);
            cursor.close();
            // Replays the remaining log with the same rules as loadGame.
            cursor = db.rawQuery("SELECT * FROM " + movesTable, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int pid = cursor.getInt(1);
                if (pid == 0) firstPlayerMoved = true;
                switch (cursor.getInt(2)) {
                    case 1:
                        Bridge.bids[pid] = cursor.getInt(3);
                        controller.phase = pid;
                        break;
                    case 2:
                        Bridge.bids[pid] = 0;
                        Bridge.blindNil[pid] = true;
                        controller.phase = pid;
                        break;
                    case 3:
                        boardView.touchHandler.mode = 1;
                        boardView.renderer.hoverIndex = -1;
                        controller.phase = (pid + 3) % 4;
                        break;
                    case 4:
                        long dv = cursor.getLong(3);
                        // Same two-card test as in loadGame.
                        if (dv > (1 << 30)) {
                            Bridge.passCount = 2;
                            Bridge.Card card1 = Bridge.decodeCard((int) dv);
                            Bridge.Card card2 = Bridge.decodeCard((int) (dv >> 32));
                            Bridge.passedCards[pid] = new Bridge.Card[]{card1, card2};
                        } else {
                            Bridge.passCount = 1;
                            Bridge.Card card = Bridge.decodeCard((int) dv);
                            Bridge.passedCards[pid] = new Bridge.Card[]{card};
                        }
                        if (Bridge.passedCards[(pid + 2) % 4] != null) {
                            Bridge.passCards(Bridge.passedCards);
                        }
                        controller.phase = (snapshot.stage + 1) % 4;
                        break;
                    default:
                        boardView.touchHandler.mode = 3;
                        Bridge.currentSeat = pid;
                        Bridge.play(Bridge.decodeCard(cursor.getInt(3)));
                }
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // A failed rewind discards the saved hand.
            clearTables();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation tolerates existing tables, so the drop-then-create sequences elsewhere can call
        // it directly.
        db.execSQL(
                new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(initialStateTable).append(" (")
                        .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                        .append("InitialGameState").append(" BLOB)").toString()
        );
        // Column order matches the cursor indexes 0 to 3 read during replay.
        db.execSQL(
                new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(movesTable).append(" (")
                        .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                        .append("PlayerNumberToMove").append(" INTEGER, ")
                        .append("MoveType").append(" INTEGER, ")
                        .append("Move").append(" INTEGER)").toString()
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: both tables are dropped and rebuilt.
        db.execSQL(
                new StringBuilder().append("DROP TABLE IF EXISTS ")
                        .append(initialStateTable).toString()
        );
        db.execSQL(
                new StringBuilder().append("DROP TABLE IF EXISTS ")
                        .append(movesTable).toString()
        );
        onCreate(db);
    }
}
