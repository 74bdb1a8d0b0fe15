/*
 * Restores an unfinished match by asking the player, in a dialog that BACK cannot close, whether
 * to continue it or resign and start anew. The message shows both saved positions from the
 * controller, the player's first. Each button dismisses the dialog, then posts one task to the
 * controller's handler: StateDispatchTask to continue, ResetGameTask to resign.
 */
package app.dice.game.turn;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.altelix.bomg.R;

/**
 * A saved match was restored: the player continues it or resigns it for a new one.
 */
public class ScheduleEvent implements Runnable {

    public final GamePresenter presenter;

    public ScheduleEvent(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        final GameController controller = presenter.controller;
        final AlertDialog dialog = new AlertDialog.Builder(presenter.activity).create();
        // No parent is passed, so the inflated view gets its layout only once setView puts it into
        // the dialog.
        View dialogView = presenter.activity.getLayoutInflater().inflate(R.layout.dialog_unfinished_game_message, null);
        ((TextView) dialogView.findViewById(R.id.titleTextView)).setText("Unfinished match");
        ((TextView) dialogView.findViewById(R.id.messageTextView)).setText(
                "You " + controller.positions[0] + " - " + controller.positions[1] + " CPU");
        dialogView.findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                controller.handler.post(new StateDispatchTask(controller));
            }
        });
        dialogView.findViewById(R.id.resignAndNewGameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                controller.handler.post(new ResetGameTask(controller));
            }
        });
        // With BACK and outside taps blocked, the dialog only closes through one of its two
        // buttons.
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.show();
    }
}
