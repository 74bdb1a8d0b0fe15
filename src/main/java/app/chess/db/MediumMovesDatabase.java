/*
 * Keeps a saved game's moves in one SQLite table, one row per move holding the mover, the encoded
 * move and two further values. saveMove appends rows, loadMoves replays all rows onto a ChessBoard
 * while sorting captured pieces into one list per player, and undoLastMoves removes rows from the
 * end and undoes them on the board. secondPlayerMoved is shared: saving or loading a player 2 row
 * sets it, clearTable clears it and undo recomputes it. A failure in any query method wipes the
 * table through clearTable.
 */
package app.chess.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.tables.ChessBoard;

import java.util.ArrayList;
import java.util.List;

/**
* Stores the moves of the saved game
**/
public class MediumMovesDatabase extends MoveDatabase {

    /**
     * Used by every query and by both drops; it is public and not final, so changing it points all
     * methods at another table.
     */
    public String tableName = "ChessMovesTableMedium";

    public boolean secondPlayerMoved = false;

    public MediumMovesDatabase(Context context) {
        super(context, "ChessGameStateDatabaseMedium");
    }

    @Override
    public boolean isCpuMoved() {
        return secondPlayerMoved;
    }

    /**
    * Determines if moves have been saved
    **/
    @Override
    public boolean hasEntries() {
        SQLiteDatabase db = this.getReadableDatabase();

        long totalCount = DatabaseUtils.queryNumEntries(db, tableName);

        db.close();

        return ((int) totalCount != 0);
    }

    /**
    * Clears the table, useful when quitting a game
    **/
    @Override
    public void clearTable() {
        secondPlayerMoved = false;

        SQLiteDatabase db = this.getWritableDatabase();

        String dropTable = new StringBuilder().append("DROP TABLE IF EXISTS ").append(tableName).toString();
        db.execSQL(dropTable);
        db.execSQL("VACUUM");

        onCreate(db);
    }

    /**
    * Get the opponent whose move was saved
    **/
    @Override
    public int getGameState() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            cursor = db.rawQuery("SELECT * FROM " + tableName, null);

            // On an empty table this fails and the getInt below throws, so the catch wipes the
            // table and returns -1.
            cursor.moveToFirst();

            int player = cursor.getInt(1);

            cursor.close();

            db.close();

            // Column 1 is PlayerToMove: a first row for player 2 gives 0, any other value gives 1.
            return (player == 2) ? 0 : 1;
        } catch(Exception ex) {
            if(cursor != null)
                cursor.close();

            clearTable();

            return -1;
        }
    }

    /**
    * Saves move to the database
    **/
    @Override
    public void saveMove(int opponentToMove, int moveEncoded, int lastMove, int lastMovePiece) {
        try {
            // Open the writable database.
            SQLiteDatabase db = this.getWritableDatabase();

            // Content Values defines key, value pairs
            ContentValues values = new ContentValues();

            values.put("PlayerToMove", opponentToMove);
            values.put("Move", moveEncoded);
            values.put("LastMove", lastMove);
            values.put("LastPieceInSquareToGoTo", lastMovePiece);

            db.insert(tableName, null, values);

            // Only player number 2 sets the flag; other numbers leave it as it was.
            if(opponentToMove == 2)
                secondPlayerMoved = true;

            db.close();
        } catch(Exception ex) {
            clearTable();
        }
    }

    /**
    * Loads moves
    **/
    @Override
    public void loadMoves(ChessBoard engineState, int[] lastMoveSquares, List<Integer> firstPlayerSquares, List<Integer> secondPlayerSquares) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Cursor gives overall result from SQL query
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);

            cursor.moveToFirst();

            lastMoveSquares[0] = 0;
            while(!cursor.isAfterLast()) {
                int player = cursor.getInt(1);

                int moveData = cursor.getInt(2);

                // Bits 14 and 15 hold flags, bits 6 to 11 the source square and bits 0 to 5 the
                // destination, so 0x892B gives flags 0x8000, source 36 and destination 43.
                int moveFlags = moveData & 0xC000;
                int sourceIdx = moveData >>> 6 & 0x3F;
                int destIdx = moveData & 0x3F;

                lastMoveSquares[0] = moveData;

                // Record captured pieces
                if(player == 2) {
                    secondPlayerMoved = true;

                    // Captures are read before makeMove alters the board. With flag 0x8000 the
                    // taken piece is 8 squares from the destination toward the source, so source
                    // 36 and destination 43 record squares[35]; flag 0xC000 records nothing, and
                    // other moves record the destination piece if it is not 0.
                    if(moveFlags == 0x8000) {
                        if(sourceIdx < destIdx)
                            secondPlayerSquares.add(engineState.squares[destIdx - 8]);
                        else
                            secondPlayerSquares.add(engineState.squares[destIdx + 8]);
                    } else if(moveFlags != 0xC000) {
                        if(engineState.squares[destIdx] != 0)
                            secondPlayerSquares.add(engineState.squares[destIdx]);
                    }
                } else {
                    // Same rules as above; rows for any player other than 2 fill
                    // firstPlayerSquares.
                    if(moveFlags == 0x8000) {
                        if(sourceIdx < destIdx)
                            firstPlayerSquares.add(engineState.squares[destIdx - 8]);
                        else
                            firstPlayerSquares.add(engineState.squares[destIdx + 8]);
                    } else if(moveFlags != 0xC000) {
                        if(engineState.squares[destIdx] != 0)
                            firstPlayerSquares.add(engineState.squares[destIdx]);
                    }
                }

                // Rows are applied in cursor order, so the next row's capture lookup sees this
                // move already played.
                engineState.makeMove(moveData);

                cursor.moveToNext();
            }

            cursor.close();

            db.close();
        } catch(Exception ex) {
            clearTable();
        }
    }

    /**
    * Undos moves
    **/
    @Override
    public List<int[]> undoLastMoves(ChessBoard engineState) {
        Cursor cursor = null;
        try {
            secondPlayerMoved = false;

            SQLiteDatabase db = this.getWritableDatabase();

            List<int[]> undoneMoves = new ArrayList<>();

            cursor = db.rawQuery("SELECT * FROM " + tableName, null);

            cursor.moveToLast();

            int removeId = cursor.getInt(0);

            undoneMoves.add(new int[] {cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)});

            engineState.undoMove(cursor.getInt(2));

            // A player 2 row is undone alone; otherwise the row before it is undone too and
            // becomes the cut point, so the list holds the last row first and then the one before
            // it.
            if(cursor.getInt(1) == 2) {
                // The flag is set only when at least two rows remain after the cut.
                if(cursor.moveToPrevious() && cursor.moveToPrevious())
                    secondPlayerMoved = true;
            } else {
                if(cursor.moveToPrevious()) {
                    removeId = cursor.getInt(0);

                    undoneMoves.add(new int[] {cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)});

                    engineState.undoMove(cursor.getInt(2));

                    if(cursor.moveToPrevious() && cursor.moveToPrevious())
                        secondPlayerMoved = true;
                }
            }

            // Deletes from the cut point on; AUTOINCREMENT makes _id grow with insert order, so
            // only the undone rows go.
            db.execSQL("DELETE FROM " + tableName + " WHERE _id >= " + removeId);

            cursor.close();

            db.close();

            return undoneMoves;
        } catch(Exception ex) {
            if(cursor != null)
                cursor.close();

            clearTable();
        }

        return null;
    }

    /**
    * Create the Chess table of moves
    **/
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder stringBuilder = new StringBuilder();

        // IF NOT EXISTS lets the drop-and-rebuild paths call this without error, and this column
        // order fixes the cursor indexes 0 to 4 used above.
        stringBuilder.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");

        stringBuilder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        stringBuilder.append("PlayerToMove").append(" INTEGER, ");

        stringBuilder.append("Move").append(" INTEGER, ");

        stringBuilder.append("LastMove").append(" INTEGER, ");

        stringBuilder.append("LastPieceInSquareToGoTo").append(" INTEGER)");

        db.execSQL(stringBuilder.toString());
    }

    /**
    * Upgrade the table
    **/
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder stringBuilder = new StringBuilder();

        // Any version change discards all saved moves.
        stringBuilder.append("DROP TABLE IF EXISTS ").append(tableName);
        db.execSQL(stringBuilder.toString());
        db.execSQL("VACUUM");

        onCreate(db);
    }
}
