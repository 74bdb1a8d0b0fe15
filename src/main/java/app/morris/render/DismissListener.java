/*
 * Runs when the result dialog is cancelled. Like the decline button, it continues through the ad
 * step with false and hides the board ring.
 */
package app.morris.render;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnCancelListener
{
	public final ResultDialog resultDialog;
	public DismissListener(ResultDialog resultDialog)
	{
		this.resultDialog = resultDialog;
	}
	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		resultDialog.screen.gameState.showAdThenContinue(false, resultDialog.local);
		resultDialog.screen.renderer.drawRing = false;
	}
}
