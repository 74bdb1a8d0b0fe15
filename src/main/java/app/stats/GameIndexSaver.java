/*
 * Stores a chosen game index in the played-games table, keeps that table to its 300 newest rows,
 * then opens GameModeActivity with the same index as the SELECTED_GAME_INDEX extra. resumePending
 * is set first. If the database work fails, the table is wiped, but the screen change still
 * happens.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.altelix.bomg.GameActivity3;
import com.altelix.bomg.GameModeActivity;

public class GameIndexSaver implements Runnable
{
	public final GameActivity3 activity;
	public final int gameIndex;
	
	public GameIndexSaver(GameActivity3 t, int g)
	{
		activity = t;
		gameIndex = g;
	}
	
	@Override
	public void run()
	{
		activity.resumePending = true;
		
		// Record the played game in the database
		
		PlayedGamesHelper dbHelper = activity.dbHelper;
		int status = gameIndex;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("PlayedGameIndex", status);
			db.insert(dbHelper.tableName, null, values);
			
			// Check if the database is larger than 300 entries, and trim it appropriately.
			int totalCount = (int) DatabaseUtils.queryNumEntries(db, dbHelper.tableName);
			if (totalCount > 300)
			{
				// Deletes the oldest rows by _id: with 305 rows, the subquery picks the 5 lowest
				// ids, which leaves exactly 300.
				String query = "DELETE FROM " + dbHelper.tableName + " WHERE _id IN (SELECT _id FROM " + dbHelper.tableName + " ORDER BY _id LIMIT " + (totalCount - (300)) + ");";
				db.execSQL(query);
			}
			
			db.close();
		}
		catch (Exception e)
		{
			// Any error in the insert or the trim drops and recreates the table, so the stored
			// history starts again from empty.
			dbHelper.resetTable();
		}
		
		// Execute the transition to Game Mode menu
		
		Intent intent = new Intent(activity, GameModeActivity.class);
		intent.putExtra("SELECTED_GAME_INDEX", gameIndex);
		activity.startActivity(intent);
	}
}
