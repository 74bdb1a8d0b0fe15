/*
 * Handles the cancel button of the end-of-game dialog. It reports the ad choice as false along
 * with the result, hides the indicator and dismisses the dialog without starting a new game.
 */
package app.chess.game.controller;

import android.app.AlertDialog;
import android.view.View;

public class WinDialogCancelListener implements View.OnClickListener {
    public final WinDialogTask task;
    public final AlertDialog alertDialog;

    public WinDialogCancelListener(WinDialogTask task, AlertDialog alertDialog) {
        this.task = task;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        // The false here, versus true in WinDialogOkListener, tells showAd that the player
        // declined a new game.
        task.screen.game.showAd(false,task.won);
        task.screen.renderer.showIndicator = false;
        alertDialog.dismiss();
    }
}
