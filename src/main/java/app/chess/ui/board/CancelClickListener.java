/*
 * Handles the result dialog's cancel button: it calls showInterstitial with false and the dialog's
 * humanWon flag, hides the renderer cursor and dismisses the dialog, without posting a restart.
 */
package app.chess.ui.board;

import android.app.AlertDialog;
import android.view.View;

public class CancelClickListener implements View.OnClickListener {

    public final ResultDialog resultDialog;
    public final AlertDialog dialog;

    public CancelClickListener (ResultDialog resultDialog,
                            AlertDialog dialog) {

        this.resultDialog = resultDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick (View view) {

        resultDialog.controller.game.showInterstitial(
                false, resultDialog.humanWon);

        resultDialog.controller.renderer.showCursor = false;
        dialog.dismiss();
    }
}
