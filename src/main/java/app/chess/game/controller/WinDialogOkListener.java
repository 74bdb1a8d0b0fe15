/*
 * Handles the OK button of the end-of-game dialog. It reports the ad choice as true along with the
 * result, dismisses the dialog and posts StartGameTask to the game handler. The indicator is not
 * changed here.
 */
package app.chess.game.controller;

import android.app.AlertDialog;
import android.view.View;

public class WinDialogOkListener implements View.OnClickListener {
    public final WinDialogTask task;
    public final AlertDialog alertDialog;

    public WinDialogOkListener(WinDialogTask task, AlertDialog alertDialog) {
        this.task = task;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        task.screen.game.showAd(true, task.won);
        alertDialog.dismiss();
        task.screen.game.handler.post(new StartGameTask(task.screen.game));
    }
}
