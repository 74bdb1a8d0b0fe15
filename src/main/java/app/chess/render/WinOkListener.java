/*
 * Handles the result dialog's OK button: calls showAd with true and the ad flag, dismisses the
 * dialog, then sends the game a GameMessage built from 5, null, -1 and -1.
 */
package app.chess.render;

import android.app.AlertDialog;
import android.view.View;

public class WinOkListener implements View.OnClickListener
{
	public final WinDialog winDialog;
	public final AlertDialog dialog;

	public WinOkListener(WinDialog winDialog, AlertDialog dialog)
	{
		this.winDialog = winDialog;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		winDialog.boardView.state.showAd(true, winDialog.showAds);
		dialog.dismiss();
		winDialog.boardView.state.sendMessage(new GameMessage(5, null, -1, -1));
	}
}
