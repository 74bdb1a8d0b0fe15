/*
 * Runs when the result dialog is cancelled rather than closed by a button. It does the same work
 * as CancelClickListener except the dismiss call, which cancelling already performs.
 */
package app.chess.ui.board;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnCancelListener {

    public final ResultDialog resultDialog;

    public CancelListener (ResultDialog resultDialog) {

        this.resultDialog = resultDialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

        resultDialog.controller.game.showInterstitial(
                false, resultDialog.humanWon);

        resultDialog.controller.renderer.showCursor = false;
    }
}
