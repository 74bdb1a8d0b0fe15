/*
 * Builds the end-of-game dialog on whichever thread runs it; GameSurfaceController.showGameOver
 * posts it to the main-looper handler. Text sizes and margins scale with screen width, and the
 * level and statistics rows of the layout are always hidden. When connected, the two buttons get
 * CancelClickListener and OkClickListener, which read surface and won through this object.
 */
package app.chess.render;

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

/**
 * Builds and shows the end-of-game dialog. A null points hides that line, and without a live connection
 * the dialog has no buttons and closes only by cancellation.
 */
public class WinDialogRunnable implements Runnable {
    public final GameSurfaceController surface;
    public final String points;
    public final String title;
    public final boolean won;

    public WinDialogRunnable(GameSurfaceController surface, String points, String title, boolean won) {
        this.surface = surface;
        this.points = points;
        this.title = title;
        this.won = won;
    }

    @Override
    public void run() {
        final AlertDialog dialog = new AlertDialog.Builder(surface.activity).create();
        View dialogView = surface.activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);
        DisplayMetrics metrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(surface.activity, metrics);
        // Example for a width of 1080 px: title 64.8 px, margin 36, points text 48.6 px,
        // verticalMargin 5 (5.4 truncated), button text 54 px, and minimum dialog width 162.
        int screenWidth = metrics.widthPixels;
        float titleTextSize = (int) screenWidth * 0.06f;
        int margin = (int) (screenWidth / 30f);
        float pointsTextSize = (int) screenWidth * 0.045f;
        int verticalMargin = (int) (screenWidth / 200f);
        float buttonTextSize = (int) screenWidth * 0.05f;
        int minDialogWidth = (int) (screenWidth * 0.15f);
        final TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
        GridLayout.LayoutParams titleLayoutParams = (GridLayout.LayoutParams) titleTextView.getLayoutParams();
        // With points shown, the title has no bottom margin and the points row adds only
        // verticalMargin above itself, keeping the two lines close. Without points, the title
        // takes the full margin.
        int bottomMargin = points == null ? margin : 0;
        titleLayoutParams.setMargins(margin, margin, margin, bottomMargin);
        titleTextView.setText(title);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleTextView.setLayoutParams(titleLayoutParams);
        TextView pointsTextView = dialogView.findViewById(R.id.pointsTextView);
        if (points == null) pointsTextView.setVisibility(View.GONE);
        else {
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) pointsTextView.getLayoutParams();
            layoutParams.setMargins(margin, verticalMargin, margin, margin);
            pointsTextView.setText(points);
            pointsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointsTextSize);
            pointsTextView.setLayoutParams(layoutParams);
        }
        // These four label and number pairs are hidden in every case, so only the title, the
        // points line and the play-again section can appear.
        LayoutUtils.setVisibilities(dialogView, R.id.levelTextView, View.GONE, R.id.levelNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(dialogView, R.id.totalWinsTextView, View.GONE, R.id.totalWinsNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(dialogView, R.id.totalGamesTextView, View.GONE, R.id.totalGamesNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(dialogView, R.id.winRateTextView, View.GONE, R.id.winRateNumberTextView, View.GONE);
        // session.connected decides whether the play-again message and both buttons are set up;
        // their sizing matches the disconnection dialog in GameSurfaceController.
        if (surface.game.session.connected) {
            final TextView playAgainMessageTextView = dialogView.findViewById(R.id.playAgainMessageTextView);
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) playAgainMessageTextView.getLayoutParams();
            layoutParams.setMargins(margin, margin, margin, margin);
            playAgainMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointsTextSize);
            playAgainMessageTextView.setLayoutParams(layoutParams);
            Button cancelButton = dialogView.findViewById(R.id.cancelButton);
            LinearLayout.LayoutParams cancelLayoutParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            cancelButton.setTextColor(0xFF009688);
            cancelButton.setLayoutParams(cancelLayoutParams);
            cancelButton.setOnClickListener(new CancelClickListener(this, dialog));
            Button okButton = dialogView.findViewById(R.id.OKButton);
            LinearLayout.LayoutParams okLayoutParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            okButton.setTextColor(0xFF009688);
            okButton.setLayoutParams(okLayoutParams);
            okButton.setOnClickListener(new OkClickListener(this, dialog));
        } else {
            // Offline, the play-again message and both buttons are hidden. setCancelable is left
            // at its default, so cancellation (for example with the back key) is the only way to
            // close the dialog.
            LayoutUtils.setVisibilities(dialogView, R.id.playAgainMessageTextView, View.GONE, R.id.cancelButton, View.GONE);
            final Button okButton = dialogView.findViewById(R.id.OKButton);
            okButton.setVisibility(View.GONE);
        }
        // Set in both cases, so closing by cancellation runs the same showAd(false, won) and
        // spinning reset as the cancel button.
        dialog.setOnCancelListener(new CancelDismissListener(this));
        // measure(0, 0) measures the content unconstrained before it is attached to the dialog.
        dialogView.measure(0, 0);
        dialog.setView(dialogView);
        dialog.show();
        // The width comes from LayoutUtils.measureDialogWidth with minDialogWidth and is applied
        // to the window after show(), in the same order as the disconnection dialog.
        final WindowManager.LayoutParams layoutParams1 = new WindowManager.LayoutParams();
        layoutParams1.width = LayoutUtils.measureDialogWidth(dialog, layoutParams1, dialogView, minDialogWidth);
        dialog.getWindow().setAttributes(layoutParams1);
    }
}
