/*
 * Runs on the GL thread once a Spades reset is confirmed. It dims the reset button, puts zeros in
 * all three stat columns, redraws each of the fifteen cells, refreshes the stats and only then
 * re-enables input.
 */
package app.stats;

import com.altelix.bomg.SpadesActivity;

public class SpadesResetTask implements Runnable
{
	public final SpadesActivity activity;
	
	public SpadesResetTask(SpadesActivity t)
	{
		activity = t;
	}
	
	@Override
	public void run()
	{
		activity.renderer.resetButtonColor = gl.ColorPalette.DIM;
		// Five zeros per column, one for each of the five rows updated below; the length has to
		// match those rows.
		activity.renderer.column1Values = new int[] { 0, 0, 0, 0, 0 };
		activity.renderer.column2Values = new int[] { 0, 0, 0, 0, 0 };
		activity.renderer.column3Values = new int[] { 0, 0, 0, 0, 0 };
		
		// Cells are redrawn column by column after all three arrays hold their zeros.
		activity.renderer.updateCell(activity.renderer.row1Column1);
		activity.renderer.updateCell(activity.renderer.row2Column1);
		activity.renderer.updateCell(activity.renderer.row3Column1);
		activity.renderer.updateCell(activity.renderer.row4Column1);
		activity.renderer.updateCell(activity.renderer.row5Column1);
		
		activity.renderer.updateCell(activity.renderer.row1Column2);
		activity.renderer.updateCell(activity.renderer.row2Column2);
		activity.renderer.updateCell(activity.renderer.row3Column2);
		activity.renderer.updateCell(activity.renderer.row4Column2);
		activity.renderer.updateCell(activity.renderer.row5Column2);
		
		activity.renderer.updateCell(activity.renderer.row1Column3);
		activity.renderer.updateCell(activity.renderer.row2Column3);
		activity.renderer.updateCell(activity.renderer.row3Column3);
		activity.renderer.updateCell(activity.renderer.row4Column3);
		activity.renderer.updateCell(activity.renderer.row5Column3);
		
		activity.renderer.refreshStats();
		// Input comes back last, after the display shows the cleared stats.
		activity.inputEnabled = true;
	}
}
