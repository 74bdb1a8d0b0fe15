/*
 * Builds and shows a dialog offering to restart or continue an unfinished game, sizing its text,
 * margins and width from the screen width. Each button dismisses the dialog and posts a task to
 * the game controller's handler. Restarting posts ContinueGameTask with restart set. Continuing
 * first tints the undo button by canMove, then posts TurnEndCheckTask.
 */
package app.chess.ui.board;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import gl.ColorPalette;
import math.LayoutUtils;

/**
 * Interface for displaying unfinished game indication
 */
public class UnfinishedGameDialogTask implements Runnable {
    //Objects of current game instance
    public final BoardController boardView;

    public UnfinishedGameDialogTask(BoardController boardView) {
        this.boardView = boardView;
    }

    @Override
    public void run() {
        // Configuration of the dialogue window
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(boardView.activity);
        // The dialog is created before the buttons are wired so that the click listeners can
        // capture it as a final local and dismiss it.
        final AlertDialog dialog = dialogBuilder.create();
        //Main layout
        final View alertDialogLayout = boardView.activity.getLayoutInflater().inflate(R.layout.dialog_unfinished_game_message, null);
        //Display Information
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // All sizes below scale with the screen width in pixels; for example, a width of 1080
        // gives a margin of 36, a layout width of 810, button text of 54 px and dialog padding of
        // 162.
        LayoutUtils.getDisplayMetrics(boardView.activity, displayMetrics);
        //Construction of the dialog window
        final int deviceWidth = displayMetrics.widthPixels;
        final int margin = deviceWidth / 30;
        final int layoutWidth = (int) (deviceWidth * 0.75f);
        final float smallTextSize = deviceWidth * 0.05f;
        final int dialogPadding = (int) (deviceWidth * 0.15f);

        //Configuration of title
        final TextView titleTextView = (TextView) alertDialogLayout.findViewById(R.id.titleTextView);
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
        titleLayoutParams.setMargins(margin, margin, margin, margin);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceWidth * 0.06f);
        titleTextView.setLayoutParams(titleLayoutParams);
        //Configuration of message
        final TextView messageTextView = (TextView) alertDialogLayout.findViewById(R.id.messageTextView);
        LinearLayout.LayoutParams messageLayoutParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
        messageLayoutParams.setMargins(margin, margin, margin, margin);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceWidth * 0.045f);
        messageTextView.setLayoutParams(messageLayoutParams);
        //Message text alignment
        messageTextView.measure(0, 0); //Width Force
        // Measuring with unspecified specs gives the message's natural width; if that plus both
        // margins exceeds the layout width, the width is capped so long text wraps. For example,
        // at 1080 px a 760 px message needs 832, which is above 810, so it is set to 810.
        if (margin * 2 + messageTextView.getMeasuredWidth() > layoutWidth)
            messageTextView.setWidth(layoutWidth);

        //Configuration of new game button
        final Button finishButton = (Button) alertDialogLayout.findViewById(R.id.resignAndNewGameButton);
        LinearLayout.LayoutParams finishLayoutParams = (LinearLayout.LayoutParams) finishButton.getLayoutParams();
        finishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        finishButton.setTextColor(-16738680);
        finishButton.setLayoutParams(finishLayoutParams);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Restart the game
                dialog.dismiss();
                // ContinueGameTask with restart set resets the saved moves, the engine and the
                // turn before deciding who moves first.
                boardView.game.handler.post(new ContinueGameTask(boardView.game, true));
            }
        });

        //Configuration of continue button
        final Button continueButton = (Button) alertDialogLayout.findViewById(R.id.continueButton);
        LinearLayout.LayoutParams continueLayoutParams = (LinearLayout.LayoutParams) continueButton.getLayoutParams();
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        continueButton.setTextColor(-16738680);
        continueButton.setLayoutParams(continueLayoutParams);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Continue the saved game
                dialog.dismiss();
                // The undo button color follows canMove: its normal tint when it returns true,
                // dimmed otherwise.
                if (boardView.game.canMove())
                    boardView.renderer.undoButton.color = ColorPalette.WHITE;
                else boardView.renderer.undoButton.color = ColorPalette.DIM;
                // TurnEndCheckTask clears busy, then readies the user's input or requests the
                // engine's move, so the restored game resumes.
                boardView.game.handler.post(new TurnEndCheckTask(boardView.game));
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling only hides the cursor; neither task is posted, so the controller
                // state stays as it was.
                boardView.renderer.showCursor = false;
            }
        });

        //Dialog Launch
        alertDialogLayout.measure(0, 0);
        // The layout is measured beforehand so its size is available when the window width is
        // computed after the dialog is shown.
        dialog.setView(alertDialogLayout);
        dialog.show();

        //Dialog window configuration using the parameters
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A fresh LayoutParams carries only the computed width, derived by LayoutUtils from the
        // dialog, the measured layout and the padding, and it is applied after show().
        params.width = LayoutUtils.measureDialogWidth(dialog, params, alertDialogLayout, dialogPadding);
        dialog.getWindow().setAttributes(params);
    }
}
