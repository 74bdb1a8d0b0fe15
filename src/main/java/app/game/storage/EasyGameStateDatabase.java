/*
 * Stores a card game in SQLite as one serialized initial snapshot plus a move log, and restores it
 * by replaying the log into static Bridge state and the controller. saveInitialState resets both
 * tables and stores the snapshot, and saveMove appends log rows. loadGame replays every row.
 * rewindGame first deletes the rows from the last player-0 move onward, then replays the rest.
 * zeroPlayerMoved lives only in memory and is set whenever a player-0 row is written or replayed.
 * Every failure in a save, load or rewind path empties the tables through clearTables.
 */
package app.game.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import math.LayoutUtils;
import app.game.draw.Bridge;
import app.game.controller.BoardView;
import app.game.controller.GameController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EasyGameStateDatabase extends GameDatabaseHelper {

	/**
	 * Both names are read by onCreate, onUpgrade, clearTables and every query, so changing one
	 * changes where all of them look.
	 */
	public String initialTableName = "SpadesInitialGameStateOfHandTableEasy";
    public String movesTableName = "SpadesMovesTableEasy";

	/**
	 * Starts false for each new instance. It is cleared by clearTables, saveInitialState and
	 * rewindGame, and set by saveMove or a replayed player-0 row.
	 */
	public boolean zeroPlayerMoved = false;

	public EasyGameStateDatabase(Context context) {
		super(context, "SpadesGameStateDatabaseEasy");
	}

	
	@Override
	public boolean hasInitialState(){
		SQLiteDatabase db = getReadableDatabase();
		// Any row at all counts as a saved snapshot. saveInitialState leaves at most one row.
		int rowsLoaded = (int)DatabaseUtils.queryNumEntries(db, initialTableName);
		db.close();
		if(rowsLoaded == 0){
			return false;
		}
		return true;
	}
	
	@Override
	public boolean hasZeroPlayerMove(){
		return zeroPlayerMoved;
	}
	
	@Override
	public void clearTables(){
		zeroPlayerMoved = false;
		SQLiteDatabase db = getWritableDatabase();
        // The initial table is dropped here, and the moves table goes to
        // LayoutUtils.dropTableAndVacuum together with a VACUUM statement.
        db.execSQL(LayoutUtils.startBuilder("DROP TABLE IF EXISTS ").append(initialTableName).toString()); 
        LayoutUtils.dropTableAndVacuum(new StringBuilder().append("DROP TABLE IF EXISTS "), movesTableName, db, "VACUUM");
		// Recreates both tables empty, so later inserts and queries still find them and
		// hasInitialState returns false.
		onCreate(db);
	}

	@Override
	public void saveInitialState(GameSnapshot snapshot){
		try{
			zeroPlayerMoved = false;
			SQLiteDatabase db = getWritableDatabase();			
			// Dropping the moves table too means every logged move replays on top of this
			// snapshot.
			db.execSQL("DROP TABLE IF EXISTS "+initialTableName);
			db.execSQL("DROP TABLE IF EXISTS "+movesTableName);
			onCreate(db);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			// The snapshot must be Serializable, or writeObject throws and the catch below wipes
			// both tables.
			out.writeObject(snapshot);
			ContentValues valuesToInsert = new ContentValues();
			valuesToInsert.put("InitialGameState", bos.toByteArray());
			db.insert(initialTableName, null, valuesToInsert);
			db.close();
		}catch(Exception e){
			// A failed save leaves empty tables rather than a half-written game.
			clearTables();
		}
	}
	
	@Override
	public void saveMove(int nextPlayerNumber, int moveType, long move){
		try{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues valuesToInsert = new ContentValues();
			valuesToInsert.put("PlayerNumberToMove", nextPlayerNumber);
			valuesToInsert.put("MoveType", moveType);
			valuesToInsert.put("Move", move);
			db.insert(movesTableName, null, valuesToInsert);
			// Only the player passed in as nextPlayerNumber is checked, not who made the move.
			if(nextPlayerNumber == 0){
				zeroPlayerMoved = true;
			}
			db.close();
		}catch(Exception e){
			clearTables();
		}
	}
	
	@Override
	public void loadGame(GameController controller, BoardView renderer) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			Cursor cursor1 = db.rawQuery("SELECT * FROM " + initialTableName, null);
			cursor1.moveToFirst();
			// Column 0 is _id, so the blob sits in column 1. If there is no row, this throws and
			// the catch clears the tables.
			ByteArrayInputStream bis = new ByteArrayInputStream(cursor1.getBlob(1));
			ObjectInputStream in = new ObjectInputStream(bis);
			GameSnapshot snapshot = (GameSnapshot) in.readObject();
			cursor1.close();

			Bridge.passCount = controller.gameMode;
			Bridge.hands = Bridge.decodeAll(snapshot.bids);
			Bridge.cardCounts = snapshot.grid;
			Bridge.scores = snapshot.scoresA2;
			Bridge.bags = snapshot.scoresB2;
			
			controller.currentPlayer = snapshot.stage;
			controller.phase = snapshot.stage;
			controller.inProgress = false;

			// Both seats become the one after stage, so stage 3 gives seat 0.
			Bridge.currentSeat = Bridge.leadSeat = (controller.phase + 1) % 4;

			// Touch mode 0 is chosen when isFarBehind(0) is true. Otherwise mode 1 is used and
			// hoverIndex is reset to -1.
			if(Bridge.isFarBehind(0)){
				renderer.touchHandler.mode = 0;
			}else{
				renderer.touchHandler.mode = 1;
				renderer.renderer.hoverIndex = -1;
			}

			Cursor cursor2 = db.rawQuery("SELECT * FROM " + movesTableName, null);
			cursor2.moveToFirst();
			int typeMove, playerTurn;
			long move;		
			// Rows come back in table order, with columns 1, 2 and 3 holding player, move type and
			// move value.
			while (!cursor2.isAfterLast()) {
				playerTurn = cursor2.getInt(1);//Skip _id
				if(playerTurn == 0){
					zeroPlayerMoved = true;
				}
				typeMove = cursor2.getInt(2);
				if(typeMove == 1){
					Bridge.bids[playerTurn] = cursor2.getInt(3);
					controller.phase = playerTurn;
				}else if(typeMove == 2){
					Bridge.bids[playerTurn] = 0;
					Bridge.blindNil[playerTurn] = true;
					controller.phase = playerTurn;
				}else if(typeMove == 3){
					renderer.touchHandler.mode = 1;
					renderer.renderer.hoverIndex = -1;
					// Sets the phase to the seat before the player, so player 0 gives phase 3.
					controller.phase = (playerTurn+3)%4;
				}else if(typeMove == 4){
					move = cursor2.getLong(3);
					// The threshold is 2^30. Above it, the low 32 bits are read as the first card
					// and the high 32 bits as the second.
					if(move > 1073741824L){//two cards packed into the long
						Bridge.passCount = 2;
						Bridge.Card c1 = Bridge.decodeCard((int)move);
						Bridge.Card c2 = Bridge.decodeCard((int)(move >> 32));
						Bridge.passedCards[playerTurn] = new Bridge.Card[]{c1,c2};
					}else{//one card
						Bridge.passCount = 1;
						Bridge.Card c1 = Bridge.decodeCard((int)move);
						Bridge.passedCards[playerTurn] = new Bridge.Card[]{c1};
					}
					// Cards are exchanged only once the partner seat has also passed, so player 1
					// waits for seat 3.
					if(Bridge.passedCards[(playerTurn+2)%4] != null){
						Bridge.passCards(Bridge.passedCards);
					}
					// The phase is set from the snapshot stage, not from the player.
					controller.phase = (snapshot.stage+1)%4;
				}else{
					// The catch-all branch plays the stored card as seat playerTurn, so unknown
					// type codes are also treated as plays.
					renderer.touchHandler.mode = 3;
					Bridge.currentSeat = playerTurn;
					Bridge.Card c1 = Bridge.decodeCard(cursor2.getInt(3));
					Bridge.play(c1);
				}
				cursor2.moveToNext();
			}

			cursor2.close();
			db.close();
		}catch (Exception e) {
			// Any failure, including an empty snapshot table, wipes the saved game.
			clearTables();
		}
	}
	
	
	@Override
	public void rewindGame(GameController controller, BoardView renderer) {
		try {
			zeroPlayerMoved = false;
			SQLiteDatabase db = getWritableDatabase();
			
			Cursor cursor1 = db.rawQuery("SELECT * FROM " + initialTableName, null);
			cursor1.moveToFirst();
			ByteArrayInputStream bis = new ByteArrayInputStream(cursor1.getBlob(1));
			ObjectInputStream in = new ObjectInputStream(bis);
			
			GameSnapshot snapshot = (GameSnapshot) in.readObject();
			cursor1.close();

			Bridge.passCount = controller.gameMode;
			// Resets Bridge before the snapshot fields are assigned, so state from the discarded
			// moves does not survive the rewind.
			Bridge.initAll();
			Bridge.hands = Bridge.decodeAll(snapshot.bids);
			Bridge.cardCounts = snapshot.grid;
			Bridge.scores = snapshot.scoresA2;
			Bridge.bags = snapshot.scoresB2; 

			controller.currentPlayer = snapshot.stage;
			controller.phase = snapshot.stage;
			controller.inProgress = false;

			Bridge.currentSeat = Bridge.leadSeat = (controller.phase + 1) % 4;

			if(Bridge.isFarBehind(0)){
				renderer.touchHandler.mode = 0;
			}else{
				renderer.touchHandler.mode = 1;
				renderer.renderer.hoverIndex = -1;
			}

			Cursor cursor0 = db.rawQuery("SELECT * FROM " + movesTableName, null);
			cursor0.moveToLast();
			int currentRecord;
			try {
				// An empty log makes getInt throw. The cursor is closed, and the rethrow reaches
				// the outer catch, which wipes everything.
				currentRecord = cursor0.getInt(0);
			} catch (RuntimeException e) {
				cursor0.close();
				throw e;
			}

			// walk back to the last move of player 0 and delete from there on
			if(cursor0.getInt(1) != 0){
				// If no earlier row belongs to player 0, the loop ends on the first row and the
				// whole log is deleted. For ids 5 (player 0), 6 and 7, the walk stops at 5 and
				// deletes rows 5 to 7.
				while(cursor0.moveToPrevious()){
					currentRecord = cursor0.getInt(0);//_id
					if(cursor0.getInt(1) == 0){//Player(0)
						break;
					}
				}
			}
			// _id is AUTOINCREMENT, so ids grow with insertion order and this removes the found
			// move and every later one.
			db.execSQL("DELETE FROM "+movesTableName+" WHERE _id >= "+currentRecord);
			cursor0.close();

			Cursor cursor2 = db.rawQuery("SELECT * FROM " + movesTableName, null);
			cursor2.moveToFirst();
			int typeMove, playerTurn;
			long move;		
			while (!cursor2.isAfterLast()) {
				playerTurn = cursor2.getInt(1);//Skip _id
				if(playerTurn == 0){
					// zeroPlayerMoved was reset above, so it ends true only if a player-0 row
					// survives the delete.
					zeroPlayerMoved = true;
				}
				typeMove = cursor2.getInt(2);
				if(typeMove == 1){
					Bridge.bids[playerTurn] = cursor2.getInt(3);
					controller.phase = playerTurn;
				}else if(typeMove == 2){
					Bridge.bids[playerTurn] = 0;
					Bridge.blindNil[playerTurn] = true;
					controller.phase = playerTurn;
				}else if(typeMove == 3){
					renderer.touchHandler.mode = 1;
					renderer.renderer.hoverIndex = -1;
					controller.phase = (playerTurn+3)%4;
				}else if(typeMove == 4){
					move = cursor2.getLong(3);
					if(move > 1073741824L){//two cards packed into the long
						Bridge.passCount = 2;
						Bridge.Card c1 = Bridge.decodeCard((int)move);
						Bridge.Card c2 = Bridge.decodeCard((int)(move >> 32));
						Bridge.passedCards[playerTurn] = new Bridge.Card[]{c1,c2};
					}else{//one card
						Bridge.passCount = 1;
						Bridge.Card c1 = Bridge.decodeCard((int)move);
						Bridge.passedCards[playerTurn] = new Bridge.Card[]{c1};
					}
					if(Bridge.passedCards[(playerTurn+2)%4] != null){
						Bridge.passCards(Bridge.passedCards);
					}
					controller.phase = (snapshot.stage+1)%4;
				}else{
					renderer.touchHandler.mode = 3;
					Bridge.currentSeat = playerTurn;
					Bridge.Card c1 = Bridge.decodeCard(cursor2.getInt(3));
					Bridge.play(c1);
				}
				cursor2.moveToNext();
			}

			cursor2.close();
			db.close();

		}catch (Exception e) {
			// A failed rewind, including one on an empty log, discards the whole saved game.
			clearTables();
		}
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets clearTables and saveInitialState call this again without failing.
		// Move is an INTEGER column, so it can hold the packed 64-bit pass value.
		StringBuilder model = LayoutUtils.startBuilder("CREATE TABLE IF NOT EXISTS ");
		LayoutUtils.appendAll(model, initialTableName, " (", "_id", " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		db.execSQL(model.append("InitialGameState").append(" BLOB)").toString());

		model = new StringBuilder();
		model.append("CREATE TABLE IF NOT EXISTS ");
		LayoutUtils.appendAll(model, movesTableName, " (", "_id", " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		LayoutUtils.appendAll(model, "PlayerNumberToMove", " INTEGER, ", "MoveType", " INTEGER, ");
		db.execSQL(model.append("Move").append(" INTEGER)").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the saved game and recreates empty tables.
		db.execSQL(LayoutUtils.startBuilder("DROP TABLE IF EXISTS ").append(initialTableName).toString()); 
		db.execSQL(LayoutUtils.startBuilder("DROP TABLE IF EXISTS ").append(movesTableName).toString());
		onCreate(db);
	}
}
