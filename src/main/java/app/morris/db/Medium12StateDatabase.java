package app.morris.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.game.gl.CompactBoardMills;
import app.game.gl.GameState;

/**
 * Database state for medium 12-piece difficulty.
 * Uses table MorrisMovesTableMedium12.
 */
public class Medium12StateDatabase extends MorrisDatabase {

    /** Table name for this database instance. */
    public String tableName = "MorrisMovesTableMedium12"; //Setting the table name.

    /** Set to true if player two has moved. */
    public boolean playerTwoMoved = false;

    /**
     * Constructs database for medium 12 difficulty.
     *
     * @param context Android context.
     */
    public Medium12StateDatabase(Context context) {
        super(context, "MorrisGameStateDatabaseMedium12");
    }

    /**
     * @return true if the table contains any moves.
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
     * Resets the board.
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
        Cursor cursor = null; //Cursor over the database table.

        try {
            SQLiteDatabase database = this.getWritableDatabase(); //Getting a writable database.

            cursor = database.rawQuery("SELECT * FROM " + tableName, null); //Getting the database table.

            cursor.moveToFirst(); //Will not loop through the database.

            nextPlayer = cursor.getInt(1); //Getting the player who made the first move.

            cursor.close(); //Closing the cursor.
            database.close(); //Closing the database.

            if (nextPlayer == 2) { //If player 2 made the first move...
                nextPlayer = 1; //Player 1 is next.
            } else { //Otherwise...
                nextPlayer = 2; //Player 2 is next.
            }
        } catch(Exception e) { //If any exception is thrown...
            if (cursor != null) {
                cursor.close(); //Closing the cursor.
            }
            this.reset(); //Resetting the database.
            this.close(); //Closing the database.

            return -1; //Returning -1 as an error.
        }

        return nextPlayer; //Returning the next worked out player.
    }

    /**
     * Saves a move to the table.
     *
     * @param fromPositionOrIndex Player who made the move.
     * @param type Type of move.
     * @param piecesToMove First move value.
     * @param toPositionOrIndex Second move value.
     */
    @Override
    public void saveMove(int fromPositionOrIndex, int type, int piecesToMove, int toPositionOrIndex) {
        try {
            SQLiteDatabase database = this.getWritableDatabase(); //Getting the database.

            ContentValues contentValues = new ContentValues(); //Content values for the database.
            contentValues.put("PlayerToMove", fromPositionOrIndex); //PlayerToMove column.
            contentValues.put("MoveType", type); //MoveType column.
            contentValues.put("Move0", piecesToMove); //Move0 column.
            contentValues.put("Move1", toPositionOrIndex); //Move1 column.

            database.insert(tableName, null, contentValues); //Inserting table entry.

            if (fromPositionOrIndex == 2) { //If player two just moved...
                playerTwoMoved = true; //Setting the variable to true.
            }

            database.close(); //Closing the database.
        } catch(Exception e) { //If any exception is thrown...
            this.reset(); //Resetting the database.
        }
    }

    /**
     * Loads the state of the game.
     *
     * @return State of the game board.
     */
    @Override
    public GameState loadState() {
        try {
            SQLiteDatabase database = this.getWritableDatabase(); //Getting the database.

            CompactBoardMills mergedBoard = new CompactBoardMills(); //Board rebuilt from the stored moves.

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
     * Undoes the last moves.
     *
     * @return List of undone moves.
     */
    @Override
    public List<int[]> undoLastMoves() {
        Cursor cursor = null; //Cursor over the database table.
        try {
            playerTwoMoved = false; //Setting the variable to false.

            SQLiteDatabase database = this.getWritableDatabase(); //Getting the database.

            List<int[]> undoneMoves = new ArrayList<>(); //Contains the undone moves.

            cursor = database.rawQuery("SELECT * FROM " + tableName, null); //Getting the database table.

            cursor.moveToLast(); //Will loop through the database from the last one.

            int index = cursor.getInt(0); //Getting the highest index currently in the table.

            undoneMoves.add(new int[] {cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)}); //Adding the last move.

            while (cursor.getInt(1) != 2) { //Looping back until a move of player two is reached.
                if (cursor.moveToPrevious()) { //If there is another index...
                    index = cursor.getInt(0); //Getting the current index.

                    undoneMoves.add(new int[] {cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)}); //Adding the move.
                } else { //If there are no more moves left...
                    break; //Breaking out of the loop.
                }
            }

            while (cursor.moveToPrevious()) { //Checking whether player two moved earlier.
                if (cursor.getInt(1) == 2) { //If player two made this move...
                    playerTwoMoved = true; //Setting the variable to true.

                    break; //Breaking out of the loop.
                }
            }

            database.execSQL("DELETE FROM " + tableName + " WHERE _id >= " + index); //Deleting the current index row and any others above it.

            cursor.close(); //Closing the cursor.
            database.close(); //Closing the database.

            return undoneMoves; //Returning the undone moves.
        } catch(Exception e) { //If any exception is thrown...
            if (cursor != null) {
                cursor.close(); //Closing the cursor.
            }
            this.reset(); //Resetting the database.

            return null; //Returning null.
        }

    }

    /**
     * Called when the database is created for the first time.  This is where the creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE IF NOT EXISTS " + tableName + " ("; //Start of user table.

        createTable += "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "; //index column.
        createTable += "PlayerToMove" + " INTEGER, "; //PlayerToMove column.
        createTable += "MoveType" + " INTEGER, "; //MoveType column.
        createTable += "Move0" + " INTEGER, "; //Move0 column.
        createTable += "Move1" + " INTEGER)"; //Move 1 column.

        db.execSQL(createTable); //Creating the table.
    }

    /**
     * Called when the database needs to be upgraded.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName); //Deleting the table if it exists.

        this.onCreate(db); //Recreating the table.
    }

}
