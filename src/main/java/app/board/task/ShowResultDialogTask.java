/*
 * Shows the end-of-game dialog for an AnimationHost, with the same layout, height-based sizing and
 * hidden statistics rows as the host dialog task. The decline paths (cancel button or cancelling
 * the dialog) report a refusal and clear inputState.waiting. The OK path reports acceptance,
 * dismisses, then hands a Command with code 12 to match.emit rather than restarting the game
 * itself.
 */
package app.board.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import math.LayoutUtils;

public class ShowResultDialogTask implements Runnable {
    public final AnimationHost game;
    /**
     * Selects the win or loss title and is forwarded to answerPlayAgain on each close path.
     */
    public final boolean playerWon;

    public ShowResultDialogTask(AnimationHost game, boolean playerWon) {
        this.game = game;
        this.playerWon = playerWon;
    }

    @Override
    public void run() {
        // create the dialog and inflate its view
        final AlertDialog dialog = new AlertDialog.Builder(game.activity).create();
        final View window = game.activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);

        // get display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(game.activity, metrics);

        // compute text and margin sizes (as fraction of display height)
        int screenHeight = metrics.heightPixels;
        // Each size scales with heightPixels; for 1280 px: title 76.8, margins 42 (1280/30
        // truncated), play-again 57.6, small margins 6, buttons 64, desired width 192.
        float titleSize = screenHeight * .06f;
        int margins = screenHeight / 30;
        float playAgainMessageSize = screenHeight * .045f;
        int marginsSmall = screenHeight / 200;
        float buttonTextSize = screenHeight * .05f;
        int desiredDialogWidth = (int) (screenHeight * .15f);

        // set up win title
        TextView winTitle = (TextView) window.findViewById(R.id.titleTextView);
        // This GridLayout cast requires the layout to keep the view's direct parent a GridLayout.
        GridLayout.LayoutParams winTitleParams = (GridLayout.LayoutParams) winTitle.getLayoutParams();
        winTitleParams.setMargins(margins, margins, margins, 0);
        winTitle.setLayoutParams(winTitleParams);
        // Pixel units, because titleSize is already in device pixels.
        winTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        // playerWon alone decides the title; there is no text for a draw.
        winTitle.setText(playerWon ? "You win!" : "You lose!");

        // set up points message
        TextView winMessage = (TextView) window.findViewById(R.id.pointsTextView);
        GridLayout.LayoutParams winMessageParams = (GridLayout.LayoutParams) winMessage.getLayoutParams();
        // The small top margin keeps this line close under the title, whose bottom margin is zero.
        winMessageParams.setMargins(margins, marginsSmall, margins, margins);
        winMessage.setLayoutParams(winMessageParams);
        winMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        // This side's score first, as on the group owner.
        winMessage.setText(game.match.positions[0] + "   versus   " +
                game.match.positions[1]);

        // hide all features we don't need
        window.findViewById(R.id.levelTextView).setVisibility(View.GONE);
        // Level and statistics rows are removed from layout, leaving only the title, the score
        // and, when enabled, the play-again controls.
        window.findViewById(R.id.levelNumberTextView).setVisibility(View.GONE);
        LayoutUtils.setVisibilities(window, R.id.totalWinsTextView, View.GONE, R.id.totalWinsNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(window, R.id.totalGamesTextView, View.GONE, R.id.totalGamesNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(window, R.id.winRateTextView, View.GONE, R.id.winRateNumberTextView, View.GONE);

        // set up play again functionality
        if (game.match.settings.playAgainEnabled) {
            // set up play again message
            TextView playAgainMessage = (TextView) window.findViewById(R.id.playAgainMessageTextView);
            // Four equal margins surround the question text, which uses the smaller 4.5% size.
            GridLayout.LayoutParams playAgainParams =
                    (GridLayout.LayoutParams) playAgainMessage.getLayoutParams();
            playAgainParams.setMargins(margins, margins, margins, margins);
            playAgainMessage.setLayoutParams(playAgainParams);
            playAgainMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, playAgainMessageSize);

            // set up the cancel button
            Button cancelButton = (Button) window.findViewById(R.id.cancelButton);
            // Buttons need a LinearLayout parent for this cast; the params are reassigned as they
            // are.
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)
                    cancelButton.getLayoutParams();
            cancelButton.setLayoutParams(buttonParams);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            // Both buttons share this same text color literal.
            cancelButton.setTextColor(0xFF009688);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining also clears inputState.waiting. dismiss() does not fire the cancel
                    // listener, so answerPlayAgain runs once per close.
                    game.match.answerPlayAgain(false, playerWon);
                    game.inputState.waiting = false;
                    dialog.dismiss();
                }
            });

            // set up the OK button
            Button okButton = (Button) window.findViewById(R.id.OKButton);
            LinearLayout.LayoutParams buttonParams2 = (LinearLayout.LayoutParams)
                    okButton.getLayoutParams();
            okButton.setLayoutParams(buttonParams2);
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            okButton.setTextColor(0xFF009688);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting leaves inputState.waiting unchanged and sends Command 12 with null
                    // arguments, where the host variant calls restartGame(null).
                    game.match.answerPlayAgain(true, playerWon);
                    dialog.dismiss();
                    game.match.emit(new Command(12, null, null));
                }
            });
        } else {
            // hide play again functionality
            LayoutUtils.setVisibilities(window,
                    R.id.playAgainMessageTextView, View.GONE, R.id.cancelButton, View.GONE);
            // With the message, cancel and OK views gone, cancelling the dialog is the remaining
            // way for the user to close it.
            window.findViewById(R.id.OKButton).setVisibility(View.GONE);
        }

        // on cancel, use cancel functionality
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A back-key cancel lands here, so every decline path reports false and ends the
                // wait.
                game.match.answerPlayAgain(false, playerWon);
                game.inputState.waiting = false;
            }
        });

        // update view
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // measure() runs first, so the view has natural dimensions before it is attached and
        // sized.
        dialog.setView(window);

        // finish up and show
        dialog.show();

        // change dialog size
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Runs after show(); it fills only the width of a fresh params object, from
        // measureDialogWidth with the 15% target, and applies it to the dialog's window.
        layoutParams.width = LayoutUtils.measureDialogWidth(dialog, layoutParams, window, desiredDialogWidth);
        dialog.getWindow().setAttributes(layoutParams);
    }
}
