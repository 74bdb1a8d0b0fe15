/*
 * Builds and shows the end-of-game dialog. The title is always shown; the points line appears only
 * when points is non-null, and a level name is taken from game.mode. The total-wins, total-games
 * and win-rate rows are hidden. Sizes scale with the screen width. The cancel, OK and
 * cancel-listener objects each keep this task, reaching the screen and the won flag through it.
 */
package app.chess.game.controller;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import math.LayoutUtils;

import com.altelix.bomg.R;

public class WinDialogTask implements Runnable {
    public final GameBoardScreen screen;
    public final String points,title;
    /**
     * Passed to showAd by all three listeners.
     */
    public final boolean won;

    public WinDialogTask(GameBoardScreen screen, String points, String title, boolean won) {
        this.screen = screen;
        this.points = points;
        this.title = title;
        this.won = won;
    }

    @Override
    public void run() {
        final AlertDialog alertDialog = new AlertDialog.Builder(screen.activity).create();
        LayoutInflater inflater = screen.activity.getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_win_message, null);
        DisplayMetrics metrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(screen.activity,metrics);
        int width = metrics.widthPixels;
        // Example for a 1080 px wide screen: title 64.8 px, title margin 36, body text 48.6 px,
        // body margin 5, button text 54 px and dialog margin 162.
        float titleTextSize = width*0.060f;
        int titleTextMargin = width/30;
        float defaultTextSize = width*0.045f;
        int defaultTextMargin = width/200;
        float buttonSize = width*0.050f;
        final int dialogSizeMargin = (int)(width*0.15f);
        TextView titleTextView = dialogLayout.findViewById(R.id.titleTextView);
        GridLayout.LayoutParams titleLayoutParams = (GridLayout.LayoutParams)titleTextView.getLayoutParams();
        // Without a points line the title keeps its bottom margin; with one, the points line
        // supplies the gap instead.
        titleLayoutParams.setMargins(titleTextMargin,titleTextMargin,titleTextMargin,points == null ? titleTextMargin : 0);
        titleTextView.setText(title);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleTextView.setLayoutParams(titleLayoutParams);
        TextView pointsTextView = dialogLayout.findViewById(R.id.pointsTextView);
        if (points == null) {
            // GONE takes the view out of the layout, so it leaves no empty row.
            pointsTextView.setVisibility(View.GONE);
        } else {
            GridLayout.LayoutParams pointsLayoutParams = (GridLayout.LayoutParams) pointsTextView.getLayoutParams();
            pointsLayoutParams.setMargins(titleTextMargin, defaultTextMargin, titleTextMargin, titleTextMargin);
            pointsTextView.setText(points);
            pointsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            pointsTextView.setLayoutParams(pointsLayoutParams);
        }
        TextView levelTextView = dialogLayout.findViewById(R.id.levelTextView);
        GridLayout.LayoutParams levelLayoutParams = (GridLayout.LayoutParams)levelTextView.getLayoutParams();
        levelLayoutParams.setMargins(titleTextMargin,defaultTextMargin,titleTextMargin,defaultTextMargin);
        levelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        levelTextView.setLayoutParams(levelLayoutParams);
        TextView levelNumberTextView = dialogLayout.findViewById(R.id.levelNumberTextView);
        // Mode 1 is Easy and 2 is Medium; every other value, 0 included, shows Hard.
        String level_text = screen.game.mode == 1 ? "Easy" : (screen.game.mode == 2 ? "Medium" : "Hard");
        GridLayout.LayoutParams levelNumberLayoutParams = (GridLayout.LayoutParams)levelNumberTextView.getLayoutParams();
        levelNumberLayoutParams.setMargins(titleTextMargin,defaultTextMargin,titleTextMargin,defaultTextMargin);
        levelNumberTextView.setText(level_text);
        levelNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        levelNumberTextView.setLayoutParams(levelNumberLayoutParams);
        // Each call hides a label together with its value, so no half-empty rows remain.
        LayoutUtils.setVisibilities(dialogLayout, R.id.totalWinsTextView, View.GONE, R.id.totalWinsNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(dialogLayout, R.id.totalGamesTextView, View.GONE, R.id.totalGamesNumberTextView, View.GONE);
        LayoutUtils.setVisibilities(dialogLayout, R.id.winRateTextView, View.GONE, R.id.winRateNumberTextView, View.GONE);
        TextView playAgainTextView = dialogLayout.findViewById(R.id.playAgainMessageTextView);
        GridLayout.LayoutParams playAgainLayoutParams = (GridLayout.LayoutParams)playAgainTextView.getLayoutParams();
        playAgainLayoutParams.setMargins(titleTextMargin,titleTextMargin,titleTextMargin,titleTextMargin);
        playAgainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        playAgainTextView.setLayoutParams(playAgainLayoutParams);
        // The buttons sit in a LinearLayout while the text views sit in a GridLayout. Casting the
        // parameters to the other type would throw ClassCastException.
        Button cancelButton = dialogLayout.findViewById(R.id.cancelButton);
        LinearLayout.LayoutParams dialogLayoutParams = (LinearLayout.LayoutParams)cancelButton.getLayoutParams();
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
        cancelButton.setTextColor(0xFF009688);
        cancelButton.setLayoutParams(dialogLayoutParams);
        cancelButton.setOnClickListener(new WinDialogCancelListener(this,alertDialog));
        Button resetButton = dialogLayout.findViewById(R.id.OKButton);
        dialogLayoutParams = (LinearLayout.LayoutParams)resetButton.getLayoutParams();
        resetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
        resetButton.setTextColor(0xFF009688);
        resetButton.setLayoutParams(dialogLayoutParams);
        resetButton.setOnClickListener(new WinDialogOkListener(this,alertDialog));
        // Back or an outside touch goes through WinDialogDismissListener, which has the same
        // effect as the cancel button.
        alertDialog.setOnCancelListener(new WinDialogDismissListener(this));
        // As in UnfinishedGameDialogTask, the layout is measured before show() and the width is
        // applied after it, leaving 15% of the screen width as margin.
        dialogLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        alertDialog.setView(dialogLayout);
        alertDialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = LayoutUtils.measureDialogWidth(alertDialog,layoutParams,dialogLayout,dialogSizeMargin);
        alertDialog.getWindow().setAttributes(layoutParams);
    }
}
