/*
 * When the result dialog is cancelled, calls showAd with false and the dialog's ad flag and hides
 * the board; the dialog closes by itself.
 */
package app.chess.render;

import android.content.DialogInterface;

public class WinDismissListener implements DialogInterface.OnCancelListener
{
	public final WinDialog winDialog;

	public WinDismissListener(WinDialog winDialog)
	{
		this.winDialog = winDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		winDialog.boardView.state.showAd(false, winDialog.showAds);
		winDialog.boardView.renderer.boardVisible = false;
	}
}
