/*
 * Click handler that dismisses the board's dialog first, then passes the checked seat to the
 * controller's onTurn, leaving the substitute offer and paused untouched.
 */
package app.game.ui;

import android.view.View;

public class SubstituteClickListener implements View.OnClickListener {

    public final DisconnectDialogTask task;

    public SubstituteClickListener(DisconnectDialogTask disconnectDialogTask) {
        this.task = disconnectDialogTask;
    }

    @Override
    public void onClick(View v) {
        task.check.board.dialog.dismiss();
        task.check.board.controller.onTurn(task.check.seat);
    }
}
