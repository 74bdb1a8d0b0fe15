/*
 * Opens the version-1 played-games database and owns its one table of autoincrement _id and
 * PlayedGameIndex rows. It can empty that table by dropping and recreating it.
 */
package app.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayedGamesHelper extends SQLiteOpenHelper
{
	public String tableName;
	
	public PlayedGamesHelper(Context context)
	{
		super(context, "PlayedGamesDatabase", null, 1);
		// Set right after super(), before any open: onCreate only runs when the database is first
		// opened, and it needs this name.
		tableName = "PlayedGamesTable";
	}

	public void resetTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		db.execSQL("VACUUM");
		this.onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// IF NOT EXISTS lets resetTable and onUpgrade call this straight after their drop.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "PlayedGameIndex" + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		db.execSQL("VACUUM");
		this.onCreate(db);
	}
}
