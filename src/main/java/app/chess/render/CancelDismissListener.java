/*
 * Cancel listener for the end-of-game dialog. It does the cancel button's work of calling
 * showAd(false, won) and clearing renderer.spinning, but does not dismiss, because cancelling
 * already closes the dialog.
 */
package app.chess.render;

import android.content.DialogInterface;

public class CancelDismissListener implements DialogInterface.OnCancelListener {
    public final WinDialogRunnable runnable;

    public CancelDismissListener(WinDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        runnable.surface.game.showAd(false, this.runnable.won);
        this.runnable.surface.renderer.spinning = false;
    }
}
