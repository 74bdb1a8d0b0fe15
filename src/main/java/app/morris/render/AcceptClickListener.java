/*
 * Handles the accept button on the result dialog. It continues through the session's ad step with
 * true, closes the dialog, and then sends the session a message with code 6.
 */
package app.morris.render;

import android.app.AlertDialog;
import android.view.View;

public class AcceptClickListener implements View.OnClickListener
{
	public final AlertDialog dialog;
	public final ResultDialog resultDialog;

	public AcceptClickListener(ResultDialog resultDialog, AlertDialog dialog)
	{
		this.resultDialog = resultDialog;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		resultDialog.screen.gameState.showAdThenContinue(true, resultDialog.local);
		this.dialog.dismiss();
		resultDialog.screen.gameState.sendPacket(new Message(6,
				null, null, null, -1));
	}
}
