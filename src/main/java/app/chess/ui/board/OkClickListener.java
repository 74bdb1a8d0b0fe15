/*
 * Handles the result dialog's OK button: it calls showInterstitial with true and humanWon,
 * dismisses the dialog, and then posts RestartGameTask to the game handler.
 */
package app.chess.ui.board;

import android.app.AlertDialog;
import android.view.View;

public class OkClickListener implements View.OnClickListener {

    public final ResultDialog resultDialog;
    public final AlertDialog dialog;

    public OkClickListener (ResultDialog resultDialog, AlertDialog dialog) {

        this.resultDialog = resultDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        resultDialog.controller.game.showInterstitial(
                true, resultDialog.humanWon);

        dialog.dismiss();
        resultDialog.controller.game.handler.post(new RestartGameTask(resultDialog.controller.game));
    }
}
