/*
 * OK-button handler for the end-of-game dialog. It calls showAd(true, won), dismisses the dialog,
 * then passes null to onRemoteMessage, in that order.
 */
package app.chess.render;

import android.app.AlertDialog;
import android.view.View;

public class OkClickListener implements View.OnClickListener {
    public final WinDialogRunnable runnable;
    public final AlertDialog dialog;

    public OkClickListener(WinDialogRunnable runnable, AlertDialog dialog) {
        this.runnable = runnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        runnable.surface.game.showAd(true, this.runnable.won);
        dialog.dismiss();
        runnable.surface.game.onRemoteMessage(null);
    }
}
