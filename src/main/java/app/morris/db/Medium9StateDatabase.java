package app.morris.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.game.gl.GameState;
import app.game.gl.LocalEngine;

/**
 * Database state for medium 9-piece difficulty.
 * Uses table MorrisMovesTableMedium9.
 */
public class Medium9StateDatabase extends MorrisDatabase {

    /** Table name for this database instance. */
    public String tableName = "MorrisMovesTableMedium9"; //Setting the table name.

    /** Set to true if player two has moved. */
    public boolean playerTwoMoved = false;

    /**
     * Constructs database for medium 9 difficulty.
     *
     * @param context Android context.
     */
    public Medium9StateDatabase(Context context) {
        super(context, "MorrisGameStateDatabaseMedium9");
    }

    /**
     * @return true if any moves exist in the board table.
     */
    @Override
    public boolean hasMoves() {
        SQLiteDatabase database = this.getReadableDatabase(); //Getting a readable database.

        boolean status = false; //Setting the status variable.

        if ((int) DatabaseUtils.queryNumEntries(database, tableName) != 0) { //If there are entries in the table...
            status = true; //Setting the status variable to true.
        }

        database.close(); //Closing the database.

        return status; //Returning the status.
    }

    /**
     * @return true if player two has moved.
     */
    @Override
    public boolean isGameOver() {
        int lastMove = -1; //Setting the last move to -1.

        if (playerTwoMoved) { //If the player has moved...
            lastMove = 2; //Setting the last move to that of the player.
        }

        if (lastMove == 2) {
            return true; //Returning true.
        } else {
            return false; //Returning false.
        }
    }

    /**
     * Resets board and state.
     */
    @Override
    public void reset() {
        playerTwoMoved = false; //Setting the playerTwoMoved variable to false.
        SQLiteDatabase database = this.getWritableDatabase(); //Getting a writable database.
        database.execSQL("DROP TABLE IF EXISTS " + tableName); //Deleting the table if it exists.
        database.execSQL("VACUUM"); //Emptying the database file.
        this.onCreate(database); //Recreating the table.
    }

    /**
     * @return 1 if player two made the first stored move, otherwise 2; -1 on error.
     */
    @Override
    public int nextPlayer() {
        int nextPlayer = 1; //Setting the current player to 1.

        try {
            SQLiteDatabase database = this.getWritableDatabase(); //Getting a writable database.
            Cursor cursor = database.rawQuery("SELECT * FROM " + tableName, null); //Getting the database table.
            if (!cursor.moveToFirst()) { //Will not loop through the database; if the table is empty...
                cursor.close(); //Closing the cursor.
                database.close(); //Closing the database.
                this.reset(); //Resetting the database.
                return -1; //Returning -1 as an error.
            }
            nextPlayer = cursor.getInt(1); //Getting the player who made the first move.
            cursor.close(); //Closing the cursor.
            database.close(); //Closing the database.

            if (nextPlayer == 2) { //If player 2 made the first move...
                nextPlayer = 1; //Player 1 is next.
            } else { //Otherwise...
                nextPlayer = 2; //Player 2 is next.
            }
        } catch(Exception e) { //If any exception is thrown...
            this.reset(); //Resetting the database.
            return -1; //Returning -1 as an error.
        }

        return nextPlayer; //Returning the next worked out player.
    }

    /**
     * Logs a move to the database table.
     *
     * @param from Player who made the move (PlayerToMove).
     * @param type Move type indicator (MoveType).
     * @param first First move value (Move0).
     * @param second Second move value (Move1).
     */
    @Override
    public void saveMove(int from, int type, int first, int second) {
        try {
            SQLiteDatabase database = this.getWritableDatabase(); //Getting the database.
            ContentValues contentValues = new ContentValues(); //Content values for the database.
            contentValues.put("PlayerToMove", from); //PlayerToMove column.
            contentValues.put("MoveType", type); //MoveType column.
            contentValues.put("Move0", first); //Move0 column.
            contentValues.put("Move1", second); //Move1 column.
            database.insert(tableName, null, contentValues); //Inserting table entry.

            if (from == 2) { //If player two just moved...
                playerTwoMoved = true; //Setting the variable to true.
            }

            database.close(); //Closing the database.
        } catch(Exception e) { //If any exception is thrown...
            this.reset(); //Resetting the database.
        }
    }

    /**
     * Reconstructs the game state from saved moves.
     *
     * @return Reconstructed game state.
     */
    @Override
    public GameState loadState() {
        try {
            SQLiteDatabase database = this.getWritableDatabase(); //Getting the database.
            LocalEngine mergedBoard = new LocalEngine(); //Board rebuilt from the stored moves.
            Cursor cursor = database.rawQuery("SELECT * FROM " + tableName, null); //Getting the database table.
            cursor.moveToFirst(); //Starting at the first move.

            while (!cursor.isAfterLast()) { //Looping until the end of the table is reached.
                int player = cursor.getInt(1); //Getting the player of this move.

                if (player == 2) { //If player two made this move...
                    playerTwoMoved = true; //Setting the variable to true.
                }

                if (cursor.getInt(2) == 1) { //If the move is a piece movement...
                    if (player == 1) { //If the current move is from player 1...
                        mergedBoard.canMove(new int[] {cursor.getInt(3), cursor.getInt(4)}); //Updating the board.
                    } else { //If the current move is from player 2...
                        mergedBoard.isValidMove(new int[] {cursor.getInt(3), cursor.getInt(4)}); //Updating the board.
                    }
                } else { //If the move is a placement...
                    if (player == 1) { //If the current move is from player 1...
                        mergedBoard.isMarked(cursor.getInt(3)); //Updating the board.
                    } else { //If the current move is from player 2...
                        mergedBoard.isLocked(cursor.getInt(3)); //Updating the board.
                    }
                }

                cursor.moveToNext(); //Moving to the next position in the database.
            }

            cursor.close(); //Closing the cursor.
            database.close(); //Closing the database.

            return mergedBoard; //Returning the merged board.
        } catch(Exception e) { //If any exception is thrown...
            this.reset(); //Resetting the database.

            return null; //Returning null.
        }
    }

    /**
     * Removes the moves back to the last move of player two.
     * @return Undone moves (list of int[4]).
     */
    @Override
    public List<int[]> undoLastMoves() {
        try {
            playerTwoMoved = false; // Resetting flag before undo

            SQLiteDatabase database = this.getWritableDatabase(); // Get a writable DB
            List<int[]> undoneMoves = new ArrayList<>(); // To store undone moves

            Cursor cursor = database.rawQuery("SELECT * FROM " + tableName, null); // Fetch all rows
            if (!cursor.moveToLast()) { // Start from last row; if there is none...
                cursor.close();
                database.close();
                this.reset(); // Reset DB as on error
                return null;
            }

            int index = cursor.getInt(0); // Get current _id (start point)

            // Save current move data
            undoneMoves.add(new int[]{
                    cursor.getInt(1), // PlayerToMove
                    cursor.getInt(2), // MoveType
                    cursor.getInt(3), // Move0
                    cursor.getInt(4)  // Move1
            });

            // --- Undo moves back to the last move of player two ---
            while (cursor.getInt(1) != 2) {
                if (cursor.moveToPrevious()) {
                    index = cursor.getInt(0);
                    undoneMoves.add(new int[]{
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getInt(3),
                            cursor.getInt(4)
                    });
                } else {
                    break; // no more rows
                }
            }

            // --- Check whether player two moved earlier ---
            while (cursor.moveToPrevious()) {
                if (cursor.getInt(1) == 2) {
                    playerTwoMoved = true; // restore playerTwoMoved flag
                    break;
                }
            }

            // Delete all rows from identified index
            database.execSQL("DELETE FROM " + tableName + " WHERE _id >= " + index);

            cursor.close();
            database.close();

            return undoneMoves;

        } catch (Exception e) {
            this.reset(); // Reset DB if error occurs
            return null;
        }
    }

    /**
     * @param db the database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE IF NOT EXISTS " + tableName + " ("; //Start of user table.
        createTable += "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        createTable += "PlayerToMove" + " INTEGER, ";
        createTable += "MoveType" + " INTEGER, ";
        createTable += "Move0" + " INTEGER, ";
        createTable += "Move1" + " INTEGER)";
        db.execSQL(createTable); //Creating the table.
    }

    /**
     * Upgrades database by recreating the table.
     *
     * @param db the database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName); //Deleting the table if it exists.
        this.onCreate(db); //Recreating the table.
    }

}
