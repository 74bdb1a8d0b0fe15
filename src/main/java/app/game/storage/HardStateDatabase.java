/*
 * Stores one hand of the hard game in SQLite and rebuilds the live game from it. saveInitialState
 * writes a serialized GameSnapshot as the hand's only starting row and empties the move log, and
 * saveMove appends each later move. loadGame and rewindGame read the snapshot back into the static
 * Bridge fields and the controller. They then replay the logged moves in row order through the
 * same per-type switch. The firstPlayerMoved flag lives only in memory and is recomputed during
 * replay. Any exception in a save or restore path drops and recreates both tables.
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

public class HardStateDatabase extends GameDatabaseHelper {

    /**
     * Holds at most one row after saveInitialState, because that method drops and recreates the
     * table before inserting; loadGame and rewindGame read only its first row.
     */
    public String initialStateTable = "SpadesInitialGameStateOfHandTableHard";
    /**
     * Move log with one row per saved move: player seat, move type and a 64-bit move value. The
     * AUTOINCREMENT _id gives both the replay order and the cut point used by rewindGame.
     */
    public String movesTable = "SpadesMovesTableHard";

    /**
     * Set when a move by player 0 is saved or replayed. It is never written to the database, so in
     * a new instance it stays false until loadGame or rewindGame replays the log.
     */
    public boolean firstPlayerMoved = false;

    public HardStateDatabase(Context context) {
        super(context, "SpadesGameStateDatabaseHard");
    }

    @Override
    public boolean hasInitialState() {
        SQLiteDatabase database = getReadableDatabase();

        // Counts the rows of the snapshot table; any count other than zero means a saved hand can
        // be loaded.
        int entryCount
                = (int) DatabaseUtils.queryNumEntries(database, initialStateTable);

        database.close();

        return entryCount != 0;
    }
    @Override
    public boolean hasZeroPlayerMove() {
        // Reports the in-memory flag only; the moves table is not queried here.
        return firstPlayerMoved;
    }

    @Override
    public void clearTables() {
        // The flag is reset together with the tables so it cannot report a move from a log that no
        // longer exists.
        firstPlayerMoved = false;
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL(new StringBuilder()
                .append("DROP TABLE IF EXISTS ")
                .append(initialStateTable)
                .toString());
        database.execSQL(new StringBuilder()
                .append("DROP TABLE IF EXISTS ")
                .append(movesTable)
                .toString());
        // VACUUM rebuilds the database file so the space held by the dropped tables is released
        // before onCreate recreates them empty.
        database.execSQL("VACUUM");
        onCreate(database);
    }

    @Override
    public void saveInitialState(GameSnapshot snapshot) {
        try {
            // A new hand discards the previous snapshot and every logged move, so each hand starts
            // from one snapshot row and an empty log.
            firstPlayerMoved = false;
            SQLiteDatabase database = getWritableDatabase();

            database.execSQL("DROP TABLE IF EXISTS " + initialStateTable);
            database.execSQL("DROP TABLE IF EXISTS " + movesTable);
            onCreate(database);

            // Java serialization is used, so GameSnapshot must stay serializable and readable by
            // the readObject call in loadGame and rewindGame.
            ByteArrayOutputStream byteArray
                    = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream
                    = new ObjectOutputStream(byteArray);
            objectOutputStream.writeObject(snapshot);

            ContentValues content = new ContentValues();
            // Column name must match the one created in onCreate.
            content.put("InitialGameState", byteArray.toByteArray());

            database.insert(initialStateTable, null, content);

            database.close();
        } catch (Exception e) {
            // On any failure, including a serialization error, both tables are dropped and
            // recreated empty and the flag is cleared.
            clearTables();
        }
    }

    @Override
    public void saveMove(int player, int type, long dataValue) {
        try {
            SQLiteDatabase database = getWritableDatabase();

            ContentValues ct = new ContentValues();
            // dataValue is a long so that a two-card pass can pack both card codes into one value;
            // the type 4 branch of loadGame unpacks it.
            ct.put("PlayerNumberToMove", player);
            ct.put("MoveType", type);
            ct.put("Move", dataValue);

            database.insert(movesTable, null, ct);

            // Only a move by seat 0 sets the flag; moves by other seats leave it as it was.
            if (player == 0) {
                firstPlayerMoved = true;
            }

            database.close();
        } catch (Exception e) {
            // A failed insert discards the whole saved hand, not just this move.
            clearTables();
        }
    }

    @Override
    public void loadGame(GameController controller, BoardView boardView) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            // Column 0 is _id and column 1 is InitialGameState. If the table is empty, getBlob on
            // the cursor throws and the catch block clears both tables.
            Cursor cursor = database.rawQuery("SELECT * FROM " + initialStateTable, null);

            cursor.moveToFirst();
            ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(1));
            ObjectInputStream in = new ObjectInputStream(bais);
            GameSnapshot snapshot = (GameSnapshot) in.readObject();
            cursor.close();

            // passCount starts from the controller's game mode and is overwritten by any logged
            // type 4 move during the replay below.
            Bridge.passCount = controller.gameMode;
            Bridge.hands = Bridge.decodeAll(snapshot.bids);
            Bridge.cardCounts = snapshot.grid;
            Bridge.scores = snapshot.scoresA2;
            Bridge.bags = snapshot.scoresB2;

            // The snapshot's stage becomes both the current player and the phase.
            controller.currentPlayer = controller.phase = snapshot.stage;
            controller.inProgress = false;
            // The seat after the stage leads. For stage 3, (3 + 1) % 4 gives seat 0.
            Bridge.currentSeat = Bridge.leadSeat = (controller.currentPlayer + 1) % 4;
            // Touch mode 0 is chosen when Bridge.isFarBehind(0) is true. Otherwise mode 1 is used
            // and the renderer's hover index is cleared to -1.
            if (Bridge.isFarBehind(0)) {
                boardView.touchHandler.mode = 0;
            } else {
                boardView.touchHandler.mode = 1;
                boardView.renderer.hoverIndex = -1;
            }
            cursor = database.rawQuery("SELECT * FROM " + movesTable, null);

            // Each row is read as column 1 player, column 2 move type and column 3 move value.
            // With no rows, moveToFirst fails and isAfterLast is already true, so nothing is
            // replayed.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int playerNumberToMove = cursor.getInt(1);

                // The flag is rebuilt from the log, since it is not stored.
                if (playerNumberToMove == 0) {
                    firstPlayerMoved = true;
                }

                // Type 1 stores a bid and type 2 a blind nil with bid 0. Type 3 only changes touch
                // mode and phase, and type 4 stores passed cards. Any other type plays a card for
                // that seat.
                switch (cursor.getInt(2)) {
                    case 1: {
                        Bridge.bids[playerNumberToMove] = cursor.getInt(3);

                        controller.phase = playerNumberToMove;
                    }
                    break;
                    case 2: {
                        Bridge.bids[playerNumberToMove] = 0;
                        Bridge.blindNil[playerNumberToMove] = true;

                        controller.phase = playerNumberToMove;
                    }
                    break;
                    case 3: {
                        boardView.touchHandler.mode = 1;
                        boardView.renderer.hoverIndex = -1;

                        // Phase moves back one seat: player 0 gives (0 + 3) % 4 = 3.
                        controller.phase = (playerNumberToMove + 3) % 4;
                    }
                    break;
                    case 4: {
                        long doubleValue = cursor.getLong(3);
                        // A value above 1 << 30 (1073741824) is read as two packed card codes, the
                        // low 32 bits first and the high 32 bits second. For example, (5L << 32) |
                        // 7 decodes codes 7 and 5. Smaller values hold a single code.
                        if (doubleValue > 1 << 30) {
                            Bridge.passCount = 2;
                            Bridge.Card card1 = Bridge.decodeCard((int) doubleValue);
                            Bridge.Card card2 = Bridge.decodeCard((int) (doubleValue >> 32));
                            Bridge.passedCards[playerNumberToMove] = new Bridge.Card[]{card1, card2};
                        } else {
                            Bridge.passCount = 1;
                            Bridge.Card card = Bridge.decodeCard((int) doubleValue);
                            Bridge.passedCards[playerNumberToMove] = new Bridge.Card[]{card};
                        }

                        // Cards are exchanged only once the seat two places away has also passed.
                        // When seat 1 passes and seat 3's cards are already stored, passCards runs
                        // on the whole array.
                        if (Bridge.passedCards[(playerNumberToMove + 2) % 4] != null) {
                            Bridge.passCards(Bridge.passedCards);
                        }

                        // Phase follows the snapshot's stage, not the passing seat: stage 2 gives
                        // phase 3.
                        controller.phase = (snapshot.stage + 1) % 4;
                    }
                    break;
                    default: {

                        // Every replayed card play sets touch mode 3 and makes the logged seat the
                        // current one before Bridge.play.
                        boardView.touchHandler.mode = 3;
                        Bridge.currentSeat = playerNumberToMove;

                        int moveValue = cursor.getInt(3);
                        Bridge.Card card = Bridge.decodeCard(moveValue);

                        Bridge.play(card);
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
            database.close();
        } catch (Exception e) {
            // A missing or unreadable snapshot or a bad row ends the restore and empties both
            // tables.
            clearTables();
        }
    }

    @Override
    public void rewindGame(GameController controller, BoardView boardView) {
        try {
            // The flag is rebuilt below from only the moves that survive the rewind.
            firstPlayerMoved = false;
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.rawQuery("SELECT * FROM " + initialStateTable, null);

            cursor.moveToFirst();
            ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(1));
            ObjectInputStream in = new ObjectInputStream(bais);
            GameSnapshot snapshot = (GameSnapshot) in.readObject();

            cursor.close();

            Bridge.passCount = controller.gameMode;
            // Unlike loadGame, Bridge.initAll runs before the snapshot fields are assigned.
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
            cursor = database.rawQuery("SELECT * FROM " + movesTable, null);
            // With an empty moves table the cursor has no row, so both tables are cleared.
            if (!cursor.moveToLast()) {
                cursor.close();
                database.close();
                clearTables();
                return;
            }
            // Columns 0 and 1 of the moves table are _id and player seat.
            int lastID = cursor.getInt(0);
            int lastPlayer = cursor.getInt(1);
            // walk back to the last move made by player 0 and drop it with everything after it
            while (lastPlayer != 0 && cursor.moveToPrevious()) {
                lastID = cursor.getInt(0);
                lastPlayer = cursor.getInt(1);
            }
            // Example: ids 1 to 5 with players 1, 0, 2, 3, 1 walk back to id 2, so ids 2 to 5 are
            // deleted and only id 1 is replayed. If no row belongs to player 0, the walk stops on
            // the first row and every move is deleted.
            database.execSQL("DELETE FROM " + movesTable + " WHERE _id >= " + lastID);
            cursor.close();


            // The shortened log is read again and replayed with the same per-type rules as
            // loadGame.
            cursor = database.rawQuery("SELECT * FROM " + movesTable, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int playerNumberToMove = cursor.getInt(1);

                if (playerNumberToMove == 0) {
                    firstPlayerMoved = true;
                }

                switch (cursor.getInt(2)) {
                    case 1: {
                        Bridge.bids[playerNumberToMove] = cursor.getInt(3);

                        controller.phase = playerNumberToMove;
                    }
                    break;
                    case 2: {
                        Bridge.bids[playerNumberToMove] = 0;
                        Bridge.blindNil[playerNumberToMove] = true;

                        controller.phase = playerNumberToMove;
                    }
                    break;
                    case 3: {
                        boardView.touchHandler.mode = 1;
                        boardView.renderer.hoverIndex = -1;

                        controller.phase = (playerNumberToMove + 3) % 4;
                    }
                    break;
                    case 4: {
                        long doubleValue = cursor.getLong(3);
                        // Same packing rule as in loadGame: above 1 << 30 means two card codes,
                        // low half first.
                        if (doubleValue > 1 << 30) {
                            Bridge.passCount = 2;
                            Bridge.Card card1 = Bridge.decodeCard((int) doubleValue);
                            Bridge.Card card2 = Bridge.decodeCard((int) (doubleValue >> 32));
                            Bridge.passedCards[playerNumberToMove] = new Bridge.Card[]{card1, card2};
                        } else {
                            Bridge.passCount = 1;
                            Bridge.Card card = Bridge.decodeCard((int) doubleValue);
                            Bridge.passedCards[playerNumberToMove] = new Bridge.Card[]{card};
                        }

                        if (Bridge.passedCards[(playerNumberToMove + 2) % 4] != null) {
                            Bridge.passCards(Bridge.passedCards);
                        }

                        controller.phase = (snapshot.stage + 1) % 4;
                    }
                    break;
                    default: {

                        boardView.touchHandler.mode = 3;
                        Bridge.currentSeat = playerNumberToMove;

                        int moveValue = cursor.getInt(3);
                        Bridge.Card card = Bridge.decodeCard(moveValue);

                        Bridge.play(card);
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();

            database.close();
        } catch (Exception e) {
            // Any failure during the rewind, including the delete, discards the saved hand.
            clearTables();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run after the drops in clearTables, saveInitialState and
        // onUpgrade, or on an existing database, without failing.
        StringBuilder ib = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ")
                .append(initialStateTable)
                .append(" (")
                .append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("InitialGameState")
                .append(" BLOB)");

        db.execSQL(ib.toString());

        // Column order fixes the cursor indexes used by the replay: 0 _id, 1 player, 2 type, 3
        // value.
        StringBuilder mb = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ")
                .append(movesTable)
                .append(" (")
                .append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("PlayerNumberToMove")
                .append(" INTEGER, ")
                .append("MoveType")
                .append(" INTEGER, ")
                .append("Move")
                .append(" INTEGER)");

        db.execSQL(mb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, losing a saved hand, and recreates them empty.
        db.execSQL(new StringBuilder()
                .append("DROP TABLE IF EXISTS ")
                .append(initialStateTable)
                .toString());
        db.execSQL(new StringBuilder()
                .append("DROP TABLE IF EXISTS ")
                .append(movesTable)
                .toString());
        onCreate(db);
    }
}
