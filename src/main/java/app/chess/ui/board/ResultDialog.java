/*
 * Builds and shows the end-of-game dialog on the UI thread. result picks the title and optional
 * subtitle, the game's difficulty fills the level row, the statistics rows are hidden, and every
 * text size and margin is scaled from the screen width. The two buttons and the cancel listener
 * receive this object, and they read controller and humanWon from it.
 */
package app.chess.ui.board;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;
import math.LayoutUtils;

public class ResultDialog implements Runnable {

    public final BoardController controller;
    public final int result;
    /**
     * Not read here; the button and cancel listeners pass it to showInterstitial.
     */
    public final boolean humanWon;

    public ResultDialog (BoardController controller,
                           int result, boolean humanWon) {

        this.controller = controller;
        this.result = result;
        this.humanWon = humanWon;
    }

    @Override
    public void run() {

        String title = null;
        String subTitle = null;

        // Result codes: 1 and 2 are draws, 3 and 4 wins, 5 and 6 losses. Only 1, 2, 4 and 6 set a
        // subtitle, and any other value leaves the title null.
        switch (result) {

            case 1:

                title = "Draw!";
                subTitle = "This position has repeated 3 times!";
                break;

            case 2:

                title = "Draw!";
                subTitle = "There is no move for any side!";
                break;

            case 5:

                title = "You Lose!";
                break;

            case 3:

                title = "You Win!";
                break;

            case 4:

                title = "You Win!";
                subTitle = "CPU has no move!";
                break;

            case 6:

                subTitle = "You have no move!";
                title = "You Lose!";
                break;
        }

        AlertDialog alertDialog =
                new AlertDialog.Builder(controller.activity).create();

        LayoutInflater inflater = controller.activity.getLayoutInflater();

        View dialogLayout = inflater.inflate(
                R.layout.dialog_win_message, null);


        // Sizes scale with screen width. At 1080 px the title font is 64.8 px, titleMargin 36, the
        // text font 48.6 px, textSpacing 5 (1080/200 truncated), the button font 54 px and
        // endMessageWidth 162.
        DisplayMetrics metrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(controller.activity, metrics);

        int screenWidth = metrics.widthPixels;

        TextView textView;
        GridLayout.LayoutParams dParams;

        float titleFontSize = screenWidth * 0.06f;
        int titleMargin = screenWidth / 30;

        float textFontSize = screenWidth * 0.045f;
        int textSpacing = screenWidth / 200;

        float buttonFontSize = screenWidth * 0.05f;
        int endMessageWidth = (int) (screenWidth * 0.15f);

        textView = dialogLayout.findViewById(R.id.titleTextView);
        dParams = (GridLayout.LayoutParams) textView.getLayoutParams();
        // Without a subtitle the title keeps a full bottom margin. With one, the bottom margin is
        // 0 and the subtitle's own top margin of textSpacing keeps the two close.
        dParams.setMargins(
                titleMargin, titleMargin, titleMargin,
                subTitle == null ? titleMargin: 0);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
        textView.setLayoutParams(dParams);

        textView = dialogLayout.findViewById(R.id.pointsTextView);

        // GONE rather than INVISIBLE, so the missing subtitle takes no space.
        if (subTitle == null)
            textView.setVisibility(View.GONE);

        else {

            dParams = (GridLayout.LayoutParams) textView.getLayoutParams();
            dParams.setMargins(
                    titleMargin, textSpacing, titleMargin, titleMargin);
            textView.setText(subTitle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
            textView.setLayoutParams(dParams);
        }

        textView = dialogLayout.findViewById(R.id.levelTextView);
        dParams = (GridLayout.LayoutParams) textView.getLayoutParams();
        dParams.setMargins(
                titleMargin, textSpacing, titleMargin, textSpacing);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
        textView.setLayoutParams(dParams);

        textView = dialogLayout.findViewById(R.id.levelNumberTextView);

        String userDiff = null;

        // Difficulty 1 shows Easy, 2 shows Medium, and any other value shows Hard.
        switch (controller.game.difficulty) {

            case 1: userDiff = "Easy"; break;
            case 2: userDiff = "Medium"; break;
            default: userDiff = "Hard"; break;
        }

        dParams = (GridLayout.LayoutParams) textView.getLayoutParams();
        dParams.setMargins(
                titleMargin, textSpacing, titleMargin, textSpacing);
        textView.setText(userDiff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
        textView.setLayoutParams(dParams);

        // The statistics rows are hidden in label and number pairs.
        LayoutUtils.setVisibilities(dialogLayout, R.id.totalWinsTextView, View.GONE,
                R.id.totalWinsNumberTextView, View.GONE);

        LayoutUtils.setVisibilities(dialogLayout, R.id.totalGamesTextView, View.GONE,
                R.id.totalGamesNumberTextView, View.GONE);

        LayoutUtils.setVisibilities(dialogLayout, R.id.winRateTextView, View.GONE,
                R.id.winRateNumberTextView, View.GONE);

        textView = dialogLayout.findViewById(R.id.playAgainMessageTextView);
        dParams = (GridLayout.LayoutParams) textView.getLayoutParams();
        dParams.setMargins(
                titleMargin, titleMargin, titleMargin, titleMargin);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
        textView.setLayoutParams(dParams);

        Button button = dialogLayout.findViewById(R.id.cancelButton);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
        button.setTextColor(0xFF009688);
        button.setLayoutParams(buttonParams);
        // Both listeners receive alertDialog so they can dismiss it themselves.
        button.setOnClickListener(new CancelClickListener(this, alertDialog));

        button = dialogLayout.findViewById(R.id.OKButton);
        buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
        button.setTextColor(0xFF009688);
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new OkClickListener(this, alertDialog));

        // Cancelling the dialog, such as with Back, goes through CancelListener.
        alertDialog.setOnCancelListener(new CancelListener(this));

        // measure(0, 0) measures with an unspecified size, which gives the layout's natural size
        // before the window width is chosen.
        dialogLayout.measure(0, 0);

        alertDialog.setView(dialogLayout);
        alertDialog.show();

        // A fresh LayoutParams goes to measureDialogWidth together with endMessageWidth, and the
        // resulting width is applied to the window only after show() has been called.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int dialogWidth = LayoutUtils.measureDialogWidth(
                alertDialog, lp, dialogLayout, endMessageWidth);

        lp.width = dialogWidth;
        Window window = alertDialog.getWindow();

        window.setAttributes(lp);
    }
}
