/*
 * Runs when the end-of-game dialog is cancelled by back or an outside touch. It matches the cancel
 * button except for dismissing, since cancelling already dismisses the dialog.
 */
package app.chess.game.controller;

import android.content.DialogInterface;

public class WinDialogDismissListener implements DialogInterface.OnCancelListener {
    public final WinDialogTask task;

    public WinDialogDismissListener(WinDialogTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.screen.game.showAd(false,task.won);
        task.screen.renderer.showIndicator = false;
    }
}
