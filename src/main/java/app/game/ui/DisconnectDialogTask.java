/*
 * Runs one periodic disconnect check for a single seat and either reschedules itself or acts on a
 * stalled seat. When the game is not over, no dialog is showing and substitution is enabled, it
 * tests whether the current phase is waiting on that seat. Each stalled check raises the seat's
 * entry in board.disconnectCounts. Once the streak passes two, a seat already in substitutedSeats
 * is removed from it and handed to controller.onTurn. Any other seat gets a dialog announcing the
 * disconnection, built from R.layout.dialog_disconnection_message. Any check that does not find a
 * stall resets the count and schedules the next check through scheduleDisconnectCheck, so stalls
 * must be consecutive to trigger anything.
 */
package app.game.ui;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import app.game.draw.Bridge;
import math.LayoutUtils;

public class DisconnectDialogTask implements Runnable {

    public final DisconnectCheck check;

    public DisconnectDialogTask(DisconnectCheck check) {
        this.check = check;
    }

    @Override
    public void run() {
        // A finished game only hides the spinner. Nothing is rescheduled, so the chain of checks
        // for this seat ends here.
        if (Bridge.isGameOver()) {
            check.board.renderer.showSpinner = false;
        } else {
            // While a dialog is already up the stall test is skipped, and control falls through to
            // the reset and reschedule at the end.
            if (check.board.dialog == null || !check.board.dialog.isShowing()) {
                if (check.board.substitutionEnabled) {
                    boolean mustSubstitute = false;
                    GameEngine controller = check.board.controller;
                    // seatOrder maps the seat index to the player index used by the controller's
                    // per-player arrays. disconnectCounts and substitutedSeats are still indexed
                    // by seat.
                    int player = controller.seatOrder[check.seat];
                    // Phase 1 counts as a stall when it is this player's turn; phase 3 also
                    // requires that the round has not started.
                    if (controller.phase == 1 && controller.currentPlayer == player) {
                        mustSubstitute = true;
                    } else if (controller.phase == 2 && controller.playedCards[player] == null &&
                            (Bridge.blindNil[player] || Bridge.blindNil[(player + 2) % 4])) {
                        // Phase 2 stalls only when the player has no played card and either the
                        // player or the partner at (player + 2) % 4 has blindNil set.
                        mustSubstitute = true; // player has yet to play a card
                    } else if (controller.phase == 3 && !controller.roundStarted && controller.currentPlayer == player) {
                        mustSubstitute = true;
                    }
                    if (mustSubstitute) {
                        // act only once the seat has stalled on three consecutive checks
                        check.board.disconnectCounts[check.seat] = check.board.disconnectCounts[check.seat] + 1;
                        // Both outcomes of this branch return without resetting the count or
                        // scheduling another check, so polling for the seat stops here.
                        if (check.board.disconnectCounts[check.seat] > 2) {
                            if (check.board.substitutedSeats.contains(check.seat)) {
                                // The (Integer) cast makes remove delete the element equal to the
                                // seat number instead of the element at that list index.
                                check.board.substitutedSeats.remove((Integer) check.seat);
                                check.board.controller.onTurn(check.seat);
                            } else {
                                // The name is read through seatOrder, so it belongs to the same
                                // player tested above.
                                String name = controller.playerNames[controller.seatOrder[check.seat]];
                                check.board.dialog = new AlertDialog.Builder(check.board.activity).create();
                                LayoutInflater factory = check.board.activity.getLayoutInflater();
                                View view = factory
                                        .inflate(R.layout.dialog_disconnection_message, null);
                                DisplayMetrics metrics = new DisplayMetrics();
                                LayoutUtils.getDisplayMetrics(check.board.activity, metrics);
                                int width = metrics.widthPixels;
                                // Every size is a fraction of the screen width. For 1080 px this
                                // gives pad 36, maxAllowedWidth 810, message text 48.6 px, button
                                // text 54 px and dialogWidth 162. The title is set to 64.8 px just
                                // below.
                                int pad = width / 30;
                                int maxAllowedWidth = (int) (0.75f * width);
                                float textSizePixels = 0.045f * width;
                                float textSizePixelsButton = 0.05f * width;
                                int dialogWidth = (int) (0.15f * width);

                                TextView title = (TextView) view
                                        .findViewById(R.id.titleTextView);
                                LinearLayout.LayoutParams titleLL = (LinearLayout.LayoutParams) title
                                        .getLayoutParams();
                                titleLL.setMargins(pad, pad, pad, pad);
                                title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        0.06f * width);
                                title.setLayoutParams(titleLL);

                                TextView messageText = (TextView) view
                                        .findViewById(R.id.messageTextView);
                                LinearLayout.LayoutParams mTextLL = (LinearLayout.LayoutParams) messageText
                                        .getLayoutParams();
                                mTextLL.setMargins(pad, pad, pad, pad);
                                if (!check.offerSubstitute) {
                                    messageText.setText('\u200e' + name + " disconnected!\n\nCPU will substitute for \u200e" + name + " and continue the game!");
                                } else {
                                    messageText.setText('\u200e' + name + " disconnected!\n\nDo you want CPU to substitute for \u200e" + name + " and continue the game?");
                                }
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        textSizePixels);
                                messageText.setLayoutParams(mTextLL);
                                // Measuring with 0, 0 gives the text's unconstrained width. If
                                // that width plus both pads exceeds 75% of the screen, the width
                                // is clamped so the text wraps. For example, 800 + 72 = 872 > 810
                                // sets the width to 810.
                                messageText.measure(0, 0);
                                if (messageText.getMeasuredWidth() + 2 * pad > maxAllowedWidth) {
                                    messageText.setWidth(maxAllowedWidth);
                                }

                                // When a substitute is offered, both buttons get listeners that
                                // receive this task, and the dialog is made non-cancelable so one
                                // of them must be pressed.
                                if (check.offerSubstitute) {
                                    android.widget.Button cancel = (Button) view
                                            .findViewById(R.id.cancelButton);
                                    LinearLayout.LayoutParams cancelLL = (LinearLayout.LayoutParams) cancel
                                            .getLayoutParams();
                                    cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                            textSizePixelsButton);
                                    cancel.setTextColor(0xFF009688);
                                    cancel.setLayoutParams(cancelLL);
                                    cancel.setOnClickListener(new CancelClickListener(this));

                                    android.widget.Button OK = (Button) view.findViewById(R.id.OKButton);
                                    LinearLayout.LayoutParams okLL = (LinearLayout.LayoutParams) OK
                                            .getLayoutParams();
                                    OK.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixelsButton);
                                    OK.setTextColor(0xFF009688);
                                    OK.setLayoutParams(okLL);
                                    OK.setOnClickListener(new SubstituteClickListener(this));

                                    check.board.dialog.setCancelable(false);
                                } else {
                                    // Without an offer, both buttons are hidden and the dialog can
                                    // only be cancelled, which runs DialogCancelListener.
                                    LayoutUtils.setVisibilities(view, R.id.cancelButton, View.GONE, R.id.OKButton, View.GONE);
                                    check.board.dialog.setOnCancelListener(new DialogCancelListener(this));
                                }

                                view.measure(0, 0);
                                check.board.dialog.setView(view);
                                // The dialog is shown only while the controller is connected, yet
                                // its window attributes are set either way. The width comes from
                                // LayoutUtils.measureDialogWidth, given the view and the
                                // 15%-of-width dialogWidth.
                                if (check.board.controller.connected) {
                                    check.board.dialog.show();
                                }
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                                params.width = LayoutUtils.measureDialogWidth(check.board.dialog, params, view, dialogWidth);

                                check.board.dialog.getWindow().setAttributes(params);
                            }
                            return;
                        } else {
                            // A stall that has not yet passed two keeps its count and checks
                            // again.
                            check.board.scheduleDisconnectCheck(check.seat);
                            return;
                        }
                    }
                }
            }
            // This is reached when there is no stall, a dialog is showing, or substitution is off.
            // It clears the streak and keeps polling.
            check.board.disconnectCounts[check.seat] = 0;
            check.board.scheduleDisconnectCheck(check.seat);

        }
    }

}
