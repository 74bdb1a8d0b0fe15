/*
 * Click handler that turns off the board's substitute offer, clears paused so phase touch input
 * stops, hides the spinner and dismisses the dialog.
 */
package app.game.ui;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {

    public final DisconnectDialogTask task;

    public CancelClickListener(DisconnectDialogTask disconnectDialogTask) {
        this.task = disconnectDialogTask;
    }

    @Override
    public void onClick(View v) {
        task.check.board.offerSubstitute = false;
        task.check.board.paused = false;
        task.check.board.renderer.showSpinner = false;
        task.check.board.dialog.dismiss();
    }
}
