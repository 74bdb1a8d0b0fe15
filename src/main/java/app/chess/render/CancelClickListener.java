/*
 * Cancel-button handler for the end-of-game dialog built by WinDialogRunnable. It calls showAd
 * with false and the stored result, clears renderer.spinning, then dismisses the dialog.
 */
package app.chess.render;

import android.app.AlertDialog;
import android.view.View;

public class CancelClickListener implements View.OnClickListener {
    public final WinDialogRunnable runnable;
    public final AlertDialog dialog;

    public CancelClickListener(WinDialogRunnable runnable, AlertDialog dialog) {
        this.runnable = runnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.runnable.surface.game.showAd(false, this.runnable.won);
        this.runnable.surface.renderer.spinning = false;
        dialog.dismiss();
    }
}
