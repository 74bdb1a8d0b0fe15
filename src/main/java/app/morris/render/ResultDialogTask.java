/*
 * Builds and shows the game-over dialog on the UI thread, posted by BoardView.showResult. The
 * result code picks a title and an optional second line, and the statistics rows are hidden. The
 * play-again prompt and its buttons appear only while the session's connection is connected.
 * Cancel and OK go to ResultCancelListener and ResultOkListener, and a cancel of the dialog itself
 * goes to ResultDismissListener.
 */
package app.morris.render;

import android.app.AlertDialog;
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

public class ResultDialogTask implements Runnable {
    public final BoardView board;
    public final int result;
    public final boolean humanTurn;
    public ResultDialogTask(BoardView board, int result, boolean humanTurn) {
        this.board = board;
        this.result = result;
        this.humanTurn = humanTurn;
    }

    @Override
    public void run() {
        // Codes 1 and 2 are draws, 3 and 4 wins, 5 and 6 losses; codes 3 and 5 have no second
        // line, and any other code leaves both title and points null.
        String title = null;
        String points = null;
        if (result == 1) {
            title = "Draw!";
            points = "This position has repeated 3 times!";
        } else if (result == 2) {
            title = "Draw!";
            points = "There is no move for any side!";
        } else if (result == 6) {
            title = "You Lose!";
            points = "You have no move!";
        } else if (result == 4) {
            title = "You Win!";
            // Uses names[1], the same entry BoardView uses for the other player in its
            // disconnection dialog.
            points = LayoutUtils.concat(new StringBuilder(), board.session.names[1], " has no move!");
        } else if (result == 3) {
            title = "You Win!";
        } else if (result == 5) {
            title = "You Lose!";
        }

        final AlertDialog gameOverDialog = new AlertDialog.Builder(board.activity).create();
        View root = board.activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);
        DisplayMetrics outMetrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(board.activity, outMetrics);
        int screenWidth = outMetrics.widthPixels;

        // At 1080 px wide: title 64.8 px, buttons 54, content 48.6, padding 36, marginSmall 5
        // (1080 / 200 = 5.4, truncated) and image size 162.
        float titleFontSize = screenWidth * 0.06f;
        float buttonFontSize = screenWidth * 0.05f;
        float contentFontSize = screenWidth * 0.045f;
        int padding  = screenWidth / 30;
        int marginSmall = screenWidth / 200;
        int imageSize = (int)(screenWidth * 0.15f);



        TextView titleTextView = (TextView) root.findViewById(R.id.titleTextView);
        GridLayout.LayoutParams titleParams = (GridLayout.LayoutParams) titleTextView.getLayoutParams();
        // The title takes a bottom margin only when there is no second line; otherwise the points
        // text supplies the gap with its own bottom padding.
        titleParams.setMargins(padding, padding, padding, (points == null) ? padding : 0);
        titleTextView.setText(title);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
        titleTextView.setLayoutParams(titleParams);

        TextView pointsTextView = (TextView) root.findViewById(R.id.pointsTextView);
        // With no second line, the points view is removed from layout entirely rather than left
        // empty.
        if (points == null) {
            pointsTextView.setVisibility(View.GONE);
        } else {
            GridLayout.LayoutParams pointsParams = (GridLayout.LayoutParams) pointsTextView.getLayoutParams();
            pointsParams.setMargins(padding, marginSmall, padding, padding);
            pointsTextView.setText(points);
            pointsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentFontSize);
            pointsTextView.setLayoutParams(pointsParams);
        }

        // Each call hides one statistics row, label and number together: level, total wins, total
        // games and win rate.
        LayoutUtils.setVisibilities(root, R.id.levelTextView, View.GONE, R.id.levelNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(root, R.id.totalWinsTextView, View.GONE, R.id.totalWinsNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(root, R.id.totalGamesTextView, View.GONE, R.id.totalGamesNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(root, R.id.winRateTextView, View.GONE, R.id.winRateNumberTextView, View.GONE);


        // Without a connection, the prompt and both buttons are hidden, so the dialog can be
        // closed only by cancelling it, which goes to ResultDismissListener.
        if (!board.session.connection.connected) {
            LayoutUtils.setVisibilities(root, R.id.playAgainMessageTextView, View.GONE, R.id.cancelButton, View.GONE);
            root.findViewById(R.id.OKButton).setVisibility(View.GONE);
        } else {
            TextView mtext = (TextView) root.findViewById(R.id.playAgainMessageTextView);
            GridLayout.LayoutParams mparams = (GridLayout.LayoutParams) mtext.getLayoutParams();
            mparams.setMargins(padding, padding, padding, padding);
            mtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentFontSize);
            mtext.setLayoutParams(mparams);
            Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
            LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
            cancelButton.setTextColor(0xff009688);
            cancelButton.setLayoutParams(cancelParams);
            cancelButton.setOnClickListener(new ResultCancelListener(this, gameOverDialog));
            Button OKButton = (Button) root.findViewById(R.id.OKButton);
            LinearLayout.LayoutParams OKParams = (LinearLayout.LayoutParams) OKButton.getLayoutParams();
            OKButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
            OKButton.setTextColor(0xff009688);
            OKButton.setLayoutParams(OKParams);
            OKButton.setOnClickListener(new ResultOkListener(this, gameOverDialog));
        }

        // Cancelling the dialog runs the same cleanup as the cancel button, except for the
        // dismiss.
        gameOverDialog.setOnCancelListener(new ResultDismissListener(this));

        // The view is measured before setView. The width is applied only after show, through the
        // window's attributes.
        root.measure(0, 0);
        gameOverDialog.setView(root);
        gameOverDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = LayoutUtils.measureDialogWidth(gameOverDialog, lp, root, imageSize);
        gameOverDialog.getWindow().setAttributes(lp);
    }
}
