/*
 * Base SQLiteOpenHelper for the move stores: it opens a database under the given name at version 1
 * and declares the save, load, undo and query operations, each of which throws a
 * NullPointerException unless a subclass overrides it; onCreate and onUpgrade do nothing here.
 */
package app.chess.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import app.tables.ChessBoard;

public class MoveDatabase
  extends SQLiteOpenHelper
{
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade, which the subclasses use to drop the saved
   * moves.
   */
  private static final int DATABASE_VERSION = 1;
  
  public MoveDatabase(Context context, String databaseName)
  {
    super(context, databaseName, null, DATABASE_VERSION);
  }
  
  public boolean hasEntries()
  {
    throw null;
  }
  
  public boolean isCpuMoved()
  {
    throw null;
  }
  
  public void clearTable()
  {
    throw null;
  }
  
  public int getGameState()
  {
    throw null;
  }
  
  public void saveMove(int playerToMove, int move, int lastMove, int lastPieceInSquareToGoTo)
  {
    throw null;
  }

  public void loadMoves(ChessBoard board, int[] lastMove, List<Integer> captures, List<Integer> cpuCaptures)
  {
    throw null;
  }
  
  public List<int[]> undoLastMoves(ChessBoard board)
  {
    throw null;
  }
  
  public void onCreate(SQLiteDatabase db) {}
  
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
