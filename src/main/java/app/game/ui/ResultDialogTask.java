/*
 * Builds and shows the end-of-game dialog for the local seat from Bridge.compareScores and the two
 * team scores. Text sizes and margins scale with the screen width, the stats rows are always
 * hidden, and the play-again message with its two buttons shows only while the screen's connection
 * is connected. Every way out calls showAd with a flag that is true for a win or a draw, and only
 * OK also sends a GameState message.
 */
package app.game.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.draw.Bridge;
import com.altelix.bomg.R;
import math.LayoutUtils;

class ResultDialogTask implements Runnable {
        private final TableView session;

        public ResultDialogTask(TableView bridgePage) {
           session=bridgePage;
        }

        @Override
        public void run() {
            // 1 shows a win, -1 a loss, and any other value a draw.
            final int result = Bridge.compareScores(session.seatIndex);
            final AlertDialog dialog = new AlertDialog.Builder(session.activity).create();
            LayoutInflater inflater = session.activity.getLayoutInflater();
            float titleTextSizeRatio = 0.06F;

            float footerTextSizeRatio = 0.045F;

            float buttonTextSizeRatio = 0.05F;
            View dialogLayout = inflater.inflate(R. layout. dialog_win_message, null);

            final View layout = dialogLayout;

            DisplayMetrics metrics = new DisplayMetrics();
            LayoutUtils.getDisplayMetrics( session.activity, metrics);

            int width = metrics.widthPixels;

            // Pixel fractions of the screen width: at 1080 pixels the title is 64.8 px, the footer
            // 48.6 px and the buttons 54 px.
            final float titleTextSize = width * titleTextSizeRatio;

            final float footerTextSize = width  * footerTextSizeRatio;

            final float buttonTextSize = width * buttonTextSizeRatio;

            // Integer division in both margins: at 1080 pixels these are 36 and 5, the 5.4
            // truncated.
            int titleTextTopMargin = width / 30;

            int footerTopMargin = width / 200;

            // 15 percent of the width, 162 pixels at 1080, handed to measureDialogWidth at the
            // end.
            int widthThreshold = (int) (width * 0.15F);
            TextView scoreTextView;
            {
                GridLayout.LayoutParams layoutParams3;


                TextView  statusTextView =  layout.findViewById(R. id. titleTextView);

                // The cast needs the title's parent in the inflated layout to be a GridLayout;
                // another container type throws ClassCastException here.
                layoutParams3 = (GridLayout.LayoutParams) statusTextView.getLayoutParams();
                layoutParams3.setMargins(titleTextTopMargin, titleTextTopMargin, titleTextTopMargin, 0);
                if (result == 1) {
                    statusTextView.setText("You Win!");
                } else if (result == -1) {
                    statusTextView.setText("You Lose!");
                } else {
                    statusTextView.setText("Draw!");
                }
                statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                statusTextView.setLayoutParams(layoutParams3);

                GridLayout.LayoutParams layoutParams4;


                 scoreTextView =  layout.findViewById(R. id. pointsTextView);
                layoutParams4 = (GridLayout.LayoutParams) scoreTextView.getLayoutParams();
                layoutParams4.setMargins(titleTextTopMargin, footerTopMargin, titleTextTopMargin, titleTextTopMargin);
                // Indexed by team: seats 0 and 2 read scores[0], seats 1 and 3 scores[1], and the
                // local team always comes first.
                scoreTextView.setText(Bridge.scores[session.seatIndex % 2] + "   versus   " + Bridge.scores[(session.seatIndex + 1) % 2]);
                scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTextSize);
                scoreTextView.setLayoutParams(layoutParams4);
            }
           {
                    TextView levelTextView;
                    levelTextView =layout. findViewById(R. id. levelTextView);

                TextView levelNumberTextView = layout.findViewById(R. id. levelNumberTextView);


                TextView totalWinsTextView = layout.findViewById(R. id. totalWinsTextView);
                TextView totalWinsNumberTextView = layout.findViewById(R. id. totalWinsNumberTextView);
                TextView totalGamesTextView = layout.findViewById(R. id. totalGamesTextView);
                TextView totalGamesNumberTextView = layout.findViewById(R. id. totalGamesNumberTextView);


                TextView winRateTextView = layout.findViewById(R. id. winRateTextView);
                TextView winRateNumberTextView = layout.findViewById(R. id. winRateNumberTextView);


                    // These rows are hidden whatever the result or connection.
                    levelTextView.setVisibility(View.GONE);
                    levelNumberTextView.setVisibility(View.GONE);
                    totalWinsTextView.setVisibility(View.GONE);
                    totalWinsNumberTextView.setVisibility(View.GONE);
                    totalGamesTextView.setVisibility(View.GONE);
                    totalGamesNumberTextView.setVisibility(View.GONE);
                    winRateTextView.setVisibility(View.GONE);
                    winRateNumberTextView.setVisibility(View.GONE);


            }

            // Both buttons and the message are wired up only while connected; otherwise the else
            // branch hides all three.
            if ( session. screen.connection.connected) {

                TextView cancelMessageTextView = layout.findViewById(R. id. playAgainMessageTextView);


                GridLayout.LayoutParams layoutParams =
                        (GridLayout.LayoutParams) cancelMessageTextView.getLayoutParams();

                layoutParams.setMargins(titleTextTopMargin, titleTextTopMargin, titleTextTopMargin, titleTextTopMargin);
                cancelMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTextSize);

                cancelMessageTextView.setLayoutParams(layoutParams);

                Button cancelButton = layout.findViewById(R. id. cancelButton);
                {
                    // Buttons sit in a LinearLayout, so their params are cast to that type rather
                    // than GridLayout.
                    LinearLayout.LayoutParams layoutParams5 = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
                    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

                    cancelButton.setTextColor(0xff009688);
                    cancelButton.setLayoutParams(layoutParams5);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // True for a win or a draw, false for a loss, worked out the same way
                            // in all three exit paths.
                            boolean display = (result == 0 || result == 1);
                            session.screen.showAd(false, display);

                            // dismiss() does not fire the cancel listener, so this handler repeats
                            // the listener's cleanup itself.
                            session.renderer.showRing = false;
                            dialog.dismiss();

                        }
                    });
                }
                {
                    Button okButton = (Button) layout.findViewById(R. id. OKButton);

                    LinearLayout.LayoutParams layoutParams6 = (LinearLayout.LayoutParams) okButton.getLayoutParams();
                    okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                    okButton.setTextColor(0xff009688);
                    okButton.setLayoutParams(layoutParams6);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            boolean display = (result == 0 || result == 1);
                            // OK passes true as the first showAd argument where cancel and back
                            // pass false, and it leaves showRing as it is.
                            session.screen.showAd(true, display);

                            // First argument 9 and the local seat; every other argument is null,
                            // -1 or false.
                            session.screen.sendMessage(new GameState(9, session.seatIndex, -1, null, null, null, null, null, -1, -1, false, null, null, -1));

                            dialog.dismiss();

                        }
                    });


                }

            } else {
                LayoutUtils. setVisibilities(layout,R.id. playAgainMessageTextView,View.GONE, R.id. cancelButton,View.GONE);
                layout. findViewById(R. id. OKButton).setVisibility(View.GONE);
            }


            // Runs when the dialog is cancelled, for example by the back key, with the same
            // cleanup as the cancel button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    boolean display = (result == 0 || result == 1);

                    session.screen.showAd(false, display);

                    session.renderer.showRing = false;

                }
            });


            // A spec of 0 is unspecified, so the layout is measured at its natural size before the
            // width is worked out.
            layout.measure(0, 0);

            dialog.setView(layout);
            // When the screen is not running the dialog is never shown, yet its window attributes
            // are still set below.
            if ( session. screen.running)
                dialog.show();


            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = LayoutUtils.measureDialogWidth(dialog, layoutParams, layout, widthThreshold);


            dialog.getWindow().setAttributes(layoutParams);

        }
    }
