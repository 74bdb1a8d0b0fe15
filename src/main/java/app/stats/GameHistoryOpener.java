/*
 * Sets the activity's resumePending flag, then starts MainMenuActivity from it, as a Runnable that
 * can be run later.
 */
package app.stats;

import android.content.Intent;

import com.altelix.bomg.GameActivity3;
import com.altelix.bomg.MainMenuActivity;

public class GameHistoryOpener implements Runnable
{
	public final GameActivity3 activity;
	
	public GameHistoryOpener(GameActivity3 t)
	{
		activity = t;
	}
	
	@Override
	public void run()
	{
		activity.resumePending = true;
		Intent intent = new Intent(activity, MainMenuActivity.class);
		activity.startActivity(intent);
	}
}
