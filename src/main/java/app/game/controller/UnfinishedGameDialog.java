/*
 * Asks the player whether to resign the unfinished game and start a new one, or to carry on with
 * it. The game is first marked as not completed, then the dialog is built and sized from the
 * screen width in the same way as the end-of-game dialog. Resign posts MoveRunnable with true to
 * the callback's handler, and continue posts DispatchRunnable; back or an outside touch only
 * clears showRing.
 */
package app.game.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;
import math.LayoutUtils;

public class UnfinishedGameDialog implements Runnable{
    public final BoardView owner;
    public UnfinishedGameDialog(BoardView owner){
        this.owner = owner;
    }
    public void run() {
        // Cleared before the dialog appears, so it is false whichever choice follows, or if the
        // dialog is just cancelled.
        owner.completed = false;
        // create and style dialog
        final AlertDialog dialog = new AlertDialog.Builder(owner.activity).create();
        View dialogView = owner.activity.getLayoutInflater().inflate(R.layout.dialog_unfinished_game_message, null);

        //////////////////////////// device specific parameters ////////////////////////////////////////////
        final DisplayMetrics dm = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(owner.activity, dm);
        float dialogMessageTitleTextSize = dm.widthPixels * 0.06f;
        float dialogMessageContentTextSize = dm.widthPixels * 0.045f;
        float dialogButtonTextSize = dm.widthPixels * 0.05f;
        int dialogMessageMinWidth = (int) (dm.widthPixels * 0.15f);
        // At a width of 1080 px this gives 36 px margins; this dialog has no small margin.
        int marginDefault = dm.widthPixels / 30;

        //////////////////////////// styling the dialog's text messages ////////////////////////////////////////////
        TextView tv1 = (TextView) dialogView.findViewById(R.id.titleTextView);
        // Here the text views' parent must be a LinearLayout, unlike the grid in the end-of-game
        // dialog.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv1.getLayoutParams();
        params.setMargins(marginDefault, marginDefault, marginDefault, marginDefault);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageTitleTextSize);
        tv1.setLayoutParams(params);
        TextView tv2 = (TextView) dialogView.findViewById(R.id.messageTextView);
        params = (LinearLayout.LayoutParams) tv2.getLayoutParams();
        params.setMargins(marginDefault, marginDefault, marginDefault, marginDefault);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
        tv2.setLayoutParams(params);
        // The message is capped at 75% of the screen width so that long text wraps. At 1080 px the
        // cap is 810; a natural width of 780 plus two 36 px margins makes 852, which is over the
        // cap, so the width is fixed at 810.
        int maxWidth = (int) (dm.widthPixels * 0.75f);
        tv2.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        if( marginDefault * 2 + tv2.getMeasuredWidth() > maxWidth )
            tv2.setWidth(maxWidth);

        //////////////////////////// styling the dialog's buttons ////////////////////////////////////////////
        Button button1 = (Button) dialogView.findViewById(R.id.resignAndNewGameButton);
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) button1.getLayoutParams();
        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogButtonTextSize);
        button1.setTextColor(0xFF009688);
        button1.setLayoutParams(linearLayoutParams);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // The dialog is dismissed before the runnable is posted, so the next step runs
                // with the dialog gone.
                dialog.dismiss();
                owner.callback.handler.post(new MoveRunnable(owner.callback,true));
            }
        });
        Button button2 = (Button) dialogView.findViewById(R.id.continueButton);
        linearLayoutParams = (LinearLayout.LayoutParams) button2.getLayoutParams();
        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogButtonTextSize);
        button2.setTextColor(0xFF009688);
        button2.setLayoutParams(linearLayoutParams);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Continuing posts a dispatch instead of a move and passes no flag.
                owner.callback.handler.post(new DispatchRunnable(owner.callback));
            }
        });

        // Cancelling only clears showRing; no runnable is posted, so the game is neither resigned
        // nor resumed here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0){
                owner.renderer.showRing = false;
            }
        });

        // adjust the dialog's width to the size of the dialog view
        dialogView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        dialog.setView(dialogView);
        dialog.show();
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The same width step as the end-of-game dialog, applied after show() once the window
        // exists.
        lp.width = LayoutUtils.measureDialogWidth(dialog, lp, dialogView, dialogMessageMinWidth);
        dialog.getWindow().setAttributes(lp);
    }
}
