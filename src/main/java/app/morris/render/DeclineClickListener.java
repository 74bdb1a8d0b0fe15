/*
 * Handles the decline button on the result dialog. It continues through the ad step with false,
 * hides the board ring and closes the dialog without sending any message.
 */
package app.morris.render;

import android.app.AlertDialog;
import android.view.View;

public class DeclineClickListener implements View.OnClickListener
{
  public final AlertDialog dialog;
	public final ResultDialog resultDialog;
  public DeclineClickListener(ResultDialog resultDialog, AlertDialog dialog)
  {
    this.resultDialog = resultDialog;
    this.dialog = dialog;
  }
	@Override
  public void onClick(View view)
  {
    resultDialog.screen.gameState.showAdThenContinue(false, resultDialog.local);
	  resultDialog.screen.renderer.drawRing = false;
    dialog.dismiss();
  }
}
