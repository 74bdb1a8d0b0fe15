/*
 * Handles the result dialog's cancel button: calls showAd with false and the dialog's ad flag,
 * hides the board, then dismisses the dialog.
 */
package app.chess.render;

import android.app.AlertDialog;
import android.view.View;

public class WinCancelListener implements View.OnClickListener
{
	public final WinDialog winDialog;
	public final AlertDialog dialog;

	public WinCancelListener(WinDialog winDialog, AlertDialog dialog)
	{
		this.winDialog = winDialog;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v)
	{
		winDialog.boardView.state.showAd(false, winDialog.showAds);
		winDialog.boardView.renderer.boardVisible = false;
		dialog.dismiss();
	}

}
