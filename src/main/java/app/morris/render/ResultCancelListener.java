/*
 * Cancel-button handler of the game-over dialog: calls showAd(false, humanTurn) on the session,
 * clears the renderer's drawRing flag and dismisses the dialog.
 */
package app.morris.render;

import android.app.AlertDialog;
import android.view.View;

public class ResultCancelListener implements View.OnClickListener {
    public final ResultDialogTask task;
    public final AlertDialog dialog;
    public ResultCancelListener(ResultDialogTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        task.board.session.showAd(false, task.humanTurn);
        task.board.rend.drawRing = false;
        dialog.dismiss();
    }
}
