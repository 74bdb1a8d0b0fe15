/*
 * When the dialog is cancelled, passes the checked seat to the controller's onTurn, reached
 * through the task's disconnect check.
 */
package app.game.ui;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final DisconnectDialogTask task;

    public DialogCancelListener(DisconnectDialogTask disconnectDialogTask) {
        this.task = disconnectDialogTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.check.board.controller.onTurn(task.check.seat);
    }
}
