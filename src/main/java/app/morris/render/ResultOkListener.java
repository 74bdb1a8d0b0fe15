/*
 * OK-button handler of the game-over dialog: calls showAd(true, humanTurn), dismisses the dialog,
 * then calls markPartnerReady(null), the only result handler that does so.
 */
package app.morris.render;

import android.app.AlertDialog;
import android.view.View;

public class ResultOkListener implements View.OnClickListener {
    public final ResultDialogTask task;
    public final AlertDialog dialog;
    public ResultOkListener(ResultDialogTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        task.board.session.showAd(true, task.humanTurn);
        dialog.dismiss();
        task.board.session.markPartnerReady(null);
    }
}
