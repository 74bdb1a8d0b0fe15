/*
 * Shows a dialog asking whether to resign and start a new game or continue the unfinished one.
 * Every size is taken from the screen width. Resign dismisses the dialog and posts
 * WaitForPlayerTask(game, true). Continue dismisses it, reshades the undo button and posts
 * ResumeAfterMoveTask. Cancelling only dims the button and hides the indicator, posting nothing.
 */
package app.chess.game.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gl.ColorPalette;
import math.LayoutUtils;

import com.altelix.bomg.R;

public class UnfinishedGameDialogTask implements Runnable {
    public final GameBoardScreen screen;

    public UnfinishedGameDialogTask(GameBoardScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        final AlertDialog alertDialog = new AlertDialog.Builder(screen.activity).create();
        final LayoutInflater inflater = screen.activity.getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_unfinished_game_message, null);
        final DisplayMetrics metrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(screen.activity,metrics);
        final int width = metrics.widthPixels;
        // Example for a 1080 px wide screen: margin 36, message width limit 810, button text 54
        // px, dialog margin 162, title text 64.8 px and message text 48.6 px.
        int textMargin = width/30;
        int longMessageLimit = (int)(width*0.75f);
        float buttonSize = width*0.050f;
        final int dialogSizeMargin = (int)(width*0.15f);
        final TextView titleTextView = dialogLayout.findViewById(R.id.titleTextView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleTextView.getLayoutParams();
        layoutParams.setMargins(textMargin, textMargin, textMargin, textMargin);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width*0.060f);
        titleTextView.setLayoutParams(layoutParams);
        final TextView messageTextView = dialogLayout.findViewById(R.id.messageTextView);
        layoutParams = (LinearLayout.LayoutParams)messageTextView.getLayoutParams();
        layoutParams.setMargins(textMargin, textMargin, textMargin, textMargin);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width*0.045f);
        messageTextView.setLayoutParams(layoutParams);
        // Measures the message at its natural width. If that plus both margins passes 75% of the
        // screen, the width is fixed at the limit so the text wraps. Example at 1080 px: a
        // measured 800 gives 72 + 800 = 872 > 810, so the width becomes 810.
        messageTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (textMargin*2 + messageTextView.getMeasuredWidth() > longMessageLimit) messageTextView.setWidth(longMessageLimit);
        final Button resignAndNewGameButton = dialogLayout.findViewById(R.id.resignAndNewGameButton);
        layoutParams = (LinearLayout.LayoutParams)resignAndNewGameButton.getLayoutParams();
        resignAndNewGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
        resignAndNewGameButton.setTextColor(0xFF009688);
        resignAndNewGameButton.setLayoutParams(layoutParams);
        resignAndNewGameButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alertDialog.dismiss();
            screen.game.handler.post(new WaitForPlayerTask(screen.game,true));
        } });
        final Button continueButton = dialogLayout.findViewById(R.id.continueButton);
        layoutParams = (LinearLayout.LayoutParams)continueButton.getLayoutParams();
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
        continueButton.setTextColor(0xFF009688);
        continueButton.setLayoutParams(layoutParams);
        continueButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alertDialog.dismiss();
            if (screen.game.isReady()) screen.renderer.undoButton.color = ColorPalette.WHITE; else screen.renderer.undoButton.color = ColorPalette.DIM;
            screen.game.handler.post(new ResumeAfterMoveTask(screen.game));
        } });
        // Back or an outside touch cancels; no game task is posted, so play does not resume on its
        // own.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
            screen.renderer.undoButton.color = ColorPalette.DIM;
            screen.renderer.showIndicator = false;
        } });
        // The layout is measured before show() so measureDialogWidth can size the window from it.
        // The window attributes are applied only after show(), once the dialog's window is in use.
        dialogLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        alertDialog.setView(dialogLayout);
        alertDialog.show();
        final WindowManager.LayoutParams layoutParams2 = new WindowManager.LayoutParams();
        layoutParams2.width = LayoutUtils.measureDialogWidth(alertDialog,layoutParams2,dialogLayout,dialogSizeMargin);
        alertDialog.getWindow().setAttributes(layoutParams2);
    }
}
