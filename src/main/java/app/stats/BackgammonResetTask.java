/*
 * Runs on the GL thread once a Backgammon reset is confirmed. It dims the reset button, puts zeros
 * in all three stat columns, redraws each of the twelve cells, refreshes the stats and only then
 * re-enables input.
 */
package app.stats;

import com.altelix.bomg.BackgammonActivity;

public class BackgammonResetTask implements Runnable
{
	public final BackgammonActivity activity;
	
	public BackgammonResetTask(BackgammonActivity t)
	{
		activity = t;
	}
	
	@Override
	public void run()
	{
		activity.renderer.resetButtonColor = gl.ColorPalette.DIM;
		// Four zeros per column, one for each of the four rows updated below.
		activity.renderer.column1Values = new int[] { 0, 0, 0, 0 };
		activity.renderer.column2Values = new int[] { 0, 0, 0, 0 };
		activity.renderer.column3Values = new int[] { 0, 0, 0, 0 };
		
		activity.renderer.updateCell(activity.renderer.row1Column1);
		activity.renderer.updateCell(activity.renderer.row2Column1);
		activity.renderer.updateCell(activity.renderer.row3Column1);
		activity.renderer.updateCell(activity.renderer.row4Column1);
		
		activity.renderer.updateCell(activity.renderer.row1Column2);
		activity.renderer.updateCell(activity.renderer.row2Column2);
		activity.renderer.updateCell(activity.renderer.row3Column2);
		activity.renderer.updateCell(activity.renderer.row4Column2);
		
		activity.renderer.updateCell(activity.renderer.row1Column3);
		activity.renderer.updateCell(activity.renderer.row2Column3);
		activity.renderer.updateCell(activity.renderer.row3Column3);
		activity.renderer.updateCell(activity.renderer.row4Column3);
		
		activity.renderer.refreshStats();
		// Input comes back last, after the display shows the cleared stats.
		activity.inputEnabled = true;
	}
}
