/*
 * Keeps a game's moves against the CPU as SQLite rows in its own database file and uses them to
 * restore or roll back a ChessBoard. Each move is appended by saveMove. loadMoves plays all rows
 * back onto a board and sorts captured pieces into the player's list or the CPU's list.
 * undoLastMoves reverses the latest one or two moves on the board and removes their rows. The
 * cpuMoved flag, read by isCpuMoved, changes with these calls, and every caught exception resets
 * the table to empty via clearTable.
 */
package app.chess.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.tables.ChessBoard;

public class HardMoveDatabase
  extends MoveDatabase
{
  private static final String DATABASE_NAME = "ChessGameStateDatabaseHard";
  public String tableName = "ChessMovesTableHard";
  /**
   * Not persisted: saveMove and loadMoves set it for player-2 rows, while clearTable and
   * undoLastMoves reset it, so a fresh instance reports false until moves are loaded.
   */
  public boolean cpuMoved = false;
  
  public HardMoveDatabase(Context context)
  {
    super(context, DATABASE_NAME);
  }
  
  @Override
  public boolean hasEntries()
  {
    SQLiteDatabase db = getReadableDatabase();
    int retVal = (int)DatabaseUtils.queryNumEntries(db, this.tableName);
    db.close();
    return retVal != 0;
  }
  
  @Override
  public boolean isCpuMoved()
  {
    return this.cpuMoved;
  }
  
  @Override
  public void clearTable()
  {
    this.cpuMoved = false;
    SQLiteDatabase db = getWritableDatabase();
    db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
    db.execSQL("VACUUM");
    onCreate(db);
  }
  
  @Override
  public int getGameState()
  {
    Cursor cursor = null;
    try
    {
      SQLiteDatabase db = getWritableDatabase();
      
      String selectQuery = "SELECT * FROM " + this.tableName;
      cursor = db.rawQuery(selectQuery, null);
      // Only PlayerToMove of the first row decides the result; if the table is empty, getInt
      // throws after moveToFirst fails, and the catch wipes the table and yields -1.
      cursor.moveToFirst();
      int gameState = cursor.getInt(1);
      cursor.close();
      db.close();
      
      // player 2 is the CPU
      if (gameState == 2) {
        return 0;
      }
      return 1;
    }
    catch (Exception e)
    {
      if (cursor != null) {
        cursor.close();
      }
      clearTable();
    }
    return -1;
  }
  
  @Override
  public void saveMove(int playerToMove, int move, int lastMove, int lastPieceInSquareToGoTo)
  {
    try
    {
      SQLiteDatabase db = getWritableDatabase();
      ContentValues initialValues = new ContentValues();
      initialValues.put("PlayerToMove", Integer.valueOf(playerToMove));
      initialValues.put("Move", Integer.valueOf(move));
      initialValues.put("LastMove", Integer.valueOf(lastMove));
      initialValues.put("LastPieceInSquareToGoTo", Integer.valueOf(lastPieceInSquareToGoTo));
      db.insert(this.tableName, null, initialValues);
      if (playerToMove == 2) {
        this.cpuMoved = true;
      }
      db.close();
    }
    catch (Exception e)
    {
      clearTable();
    }
  }
  
  @Override
  public void loadMoves(ChessBoard board, int[] lastMove, List<Integer> captures, List<Integer> cpuCaptures)
  {
    try
    {
      SQLiteDatabase db = getWritableDatabase();
      
      String selectQuery = "SELECT * FROM " + this.tableName;
      Cursor cursor = db.rawQuery(selectQuery, null);
      cursor.moveToFirst();
      
      // The caller reads lastMove[0] afterwards: 0 if no rows exist, else the Move value of the
      // final row.
      lastMove[0] = 0;
      while (!cursor.isAfterLast())
      {
        int playerToMove = cursor.getInt(1);
        int move = cursor.getInt(2);
        
        // flags 0x8000: en passant, the captured pawn is behind the target square;
        // flags 0xC000: the target square holds no captured piece
        int flags = move & 0xC000;
        // The origin square sits in bits 6–11 and the target in bits 0–5, with flags in bits
        // 14–15; for example, 0x892B decodes to from 36, to 43, flag 0x8000.
        int fromSquare = move >>> 6 & 0x3F;
        int toSquare = move & 0x3F;
        lastMove[0] = move;
        if (playerToMove == 2)
        {
          this.cpuMoved = true;
          if (flags == 0x8000)
          {
            // For an en passant move from 36 to 43 the index increases, so the taken pawn sits at
            // 43 − 8 = 35; when the index decreases it sits at to + 8.
            if (fromSquare < toSquare) {
              cpuCaptures.add(Integer.valueOf(board.squares[(toSquare - 8)]));
            } else {
              cpuCaptures.add(Integer.valueOf(board.squares[(toSquare + 8)]));
            }
          }
          else if (flags != 0xC000)
          {
            // This lookup has to run before makeMove below, because once the move is made the
            // target square holds the moving piece.
            int pieceToSquare = board.squares[toSquare];
            if (pieceToSquare != 0) {
              cpuCaptures.add(Integer.valueOf(board.squares[toSquare]));
            }
          }
        }
        else if (flags == 0x8000)
        {
          if (fromSquare < toSquare) {
            captures.add(Integer.valueOf(board.squares[(toSquare - 8)]));
          } else {
            captures.add(Integer.valueOf(board.squares[(toSquare + 8)]));
          }
        }
        else if (flags != 0xC000)
        {
          int pieceToSquare = board.squares[toSquare];
          if (pieceToSquare != 0) {
            captures.add(Integer.valueOf(board.squares[toSquare]));
          }
        }
        board.makeMove(move);
        cursor.moveToNext();
      }
      cursor.close();
      db.close();
    }
    catch (Exception e)
    {
      clearTable();
    }
  }
  
  @Override
  public List<int[]> undoLastMoves(ChessBoard board)
  {
    Cursor cursor = null;
    try
    {
      this.cpuMoved = false;
      SQLiteDatabase db = getWritableDatabase();
      
      List<int[]> undoneMoves = new ArrayList();
      
      String selectQuery = "SELECT * FROM " + this.tableName;
      cursor = db.rawQuery(selectQuery, null);
      
      // An empty table makes getInt throw after moveToLast fails, so the catch empties the table
      // and the method returns null.
      cursor.moveToLast();
      int lastId = cursor.getInt(0);
      // Undone rows are listed most recent first as {PlayerToMove, Move, LastMove,
      // LastPieceInSquareToGoTo}, and the board is unwound in that same order.
      int[] lastUndoneMove = { cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4) };
      undoneMoves.add(lastUndoneMove);
      board.undoMove(cursor.getInt(2));
      // If the newest row belongs to player 2, only that row is undone; otherwise the previous row
      // goes as well, so for P1, P2, P1 both the final P1 and the P2 are undone.
      if (cursor.getInt(1) == 2)
      {
        // The flag is set only if two more rows exist before the earliest undone one.
        if ((cursor.moveToPrevious()) && (cursor.moveToPrevious())) {
          this.cpuMoved = true;
        }
      }
      else if (cursor.moveToPrevious())
      {
        lastId = cursor.getInt(0);
        lastUndoneMove = new int[] { cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4) };
        undoneMoves.add(lastUndoneMove);
        board.undoMove(cursor.getInt(2));
        if ((cursor.moveToPrevious()) && (cursor.moveToPrevious())) {
          this.cpuMoved = true;
        }
      }
      // Since _id is AUTOINCREMENT and lastId is the earliest undone row's id, this removes all
      // rows just undone.
      db.execSQL("DELETE FROM " + this.tableName + " WHERE _id >= " + lastId);
      cursor.close();
      db.close();
      return undoneMoves;
    }
    catch (Exception e)
    {
      if (cursor != null) {
        cursor.close();
      }
      clearTable();
    }
    return null;
  }
  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // The cursor indices 0 to 4 used above follow this column order.
    String create = 
      "CREATE TABLE IF NOT EXISTS " + this.tableName + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "PlayerToMove" + " INTEGER, " + "Move" + " INTEGER, " + "LastMove" + " INTEGER, " + "LastPieceInSquareToGoTo" + " INTEGER)";
    db.execSQL(create);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // A version change throws away all saved moves and recreates the empty table.
    db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
    db.execSQL("VACUUM");
    onCreate(db);
  }
}
