/*
 * Cancel handler for the game-over dialog: it calls showAd(false, humanTurn) and clears the
 * renderer's drawRing, like the cancel button.
 */
package app.morris.render;

import android.content.DialogInterface;

public class ResultDismissListener implements DialogInterface.OnCancelListener {
    public final ResultDialogTask task;
    public ResultDismissListener(ResultDialogTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.board.session.showAd(false, task.humanTurn);
        task.board.rend.drawRing = false;
    }
}
