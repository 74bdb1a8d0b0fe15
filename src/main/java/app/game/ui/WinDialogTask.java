/*
 * Builds and shows the end-of-game dialog from R.layout.dialog_win_message. The title comes from
 * Bridge.compareScores for the local seat and the score line from the two team scores. The level,
 * win-count, game-count and win-rate rows are hidden. If the controller has an active player, a
 * play-again prompt with Cancel and OK buttons is shown; otherwise the prompt and both buttons are
 * hidden. Each way of closing calls showAd, with a second argument that is true only for outcome 0
 * or 1.
 */
package app.game.ui;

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

import app.game.draw.Bridge;
import math.LayoutUtils;
import com.altelix.bomg.R;

public class WinDialogTask implements Runnable {
    public final GameBoardView owner;
    public WinDialogTask(GameBoardView view) { this.owner = view; }

    @Override public void run() {
        // An outcome of 1 shows "You Win!" and -1 shows "You Lose!"; any other value shows
        // "Draw!". The same value is captured by every listener below.
        final int outcome = Bridge.compareScores(this.owner.localSeat);
        // The dialog is final so the anonymous listeners can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this.owner.activity).create();  
        
        View messageView = this.owner.activity.getLayoutInflater( ).inflate(
            R.layout.dialog_win_message, null);
            
        int margin; Button button; 
        DisplayMetrics metrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(this.owner.activity, metrics);
        // Sizes scale with screen width. At 1080 px the title is 64.8 px, body text 48.6 px,
        // buttons 54 px, margin 36, innerMargin 5 (integer division of 1080 / 200) and maxWidth
        // 162.
        float titleTextSize = 0.06f * metrics.widthPixels;
        float textSize = 0.045f * metrics.widthPixels;
        float buttonSize = 0.05f * metrics.widthPixels;
        margin = metrics.widthPixels / 30; 
        int innerMargin = metrics.widthPixels / 200; 
        int maxWidth = (int)(0.15f * metrics.widthPixels);

        TextView titleTextView = messageView.findViewById(R.id.titleTextView);
        GridLayout.LayoutParams layoutParams; 
            // The cast requires the title's parent in the layout to be a GridLayout; any other
            // parent throws ClassCastException here.
            layoutParams = (GridLayout.LayoutParams)titleTextView.getLayoutParams();
        // The title gets no bottom margin and the points line only innerMargin on top, so the two
        // lines sit close together.
        layoutParams.setMargins(margin, margin, margin, 0);
        titleTextView.setText(outcome == 1 ? "You Win!" : 
            outcome == -1 ? "You Lose!" : "Draw!");
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleTextView.setLayoutParams(layoutParams);
                
        TextView pointsTextView = messageView.findViewById(R.id.pointsTextView);
        GridLayout.LayoutParams pointsTextViewParams; 
            pointsTextViewParams = (GridLayout.LayoutParams)pointsTextView.getLayoutParams();
        pointsTextViewParams.setMargins(margin, innerMargin, margin, margin);
        // scores is indexed by seat % 2, so the local team's score comes first. For local seat 1
        // this reads scores[1] versus scores[0].
        pointsTextView.setText(Bridge.scores[this.owner.localSeat % 2] + 
            "   versus   " + Bridge.scores[(this.owner.localSeat + 1) % 2]);
        pointsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        pointsTextView.setLayoutParams(pointsTextViewParams);

        ((TextView)messageView.findViewById(R.id.levelTextView)).setVisibility(View.GONE);
            ((TextView)messageView.findViewById(R.id.levelNumberTextView)).setVisibility(View.GONE);
            ((TextView)messageView.findViewById(R.id.totalWinsTextView)).setVisibility(View.GONE);
            ((TextView)messageView.findViewById(R.id.totalWinsNumberTextView)).setVisibility(View.GONE);
            ((TextView)messageView.findViewById(R.id.totalGamesTextView)).setVisibility(View.GONE);
            ((TextView)messageView.findViewById(R.id.totalGamesNumberTextView)).setVisibility(View.GONE);
            ((TextView)messageView.findViewById(R.id.winRateTextView)).setVisibility(View.GONE);
            ((TextView)messageView.findViewById(R.id.winRateNumberTextView)).setVisibility(View.GONE);

        // Whether the play-again buttons appear depends only on hasActivePlayer.
        if (this.owner.controller.hasActivePlayer()) {
            TextView promptMessageTextView = messageView.findViewById(R.id.playAgainMessageTextView);
            GridLayout.LayoutParams promptMessageTextViewParams;
            promptMessageTextViewParams = (GridLayout.LayoutParams)promptMessageTextView.getLayoutParams();
            promptMessageTextViewParams.setMargins(margin, margin, margin, margin);
            promptMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            promptMessageTextView.setLayoutParams(promptMessageTextViewParams);
            
    		button = messageView.findViewById(R.id.cancelButton);
    		LinearLayout.LayoutParams buttonParams; 
    		    buttonParams = (LinearLayout.LayoutParams)button.getLayoutParams();
        	button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
    	    button.setTextColor(0xff009688);
            button.setLayoutParams(buttonParams);
            button.setOnClickListener(new View.OnClickListener() 
            { 
                public void onClick(View view) 
                {
                    // Cancel reports showAd(false, …), hides the spinner and dismisses the dialog.
                    WinDialogTask.this.owner.controller.showAd(false, outcome == 0 || outcome == 1);
    	            owner.renderer.showSpinner = false; dialog.dismiss(); 
    	        } 
            } 
    	    );

    		button = messageView.findViewById(R.id.OKButton);
    		buttonParams = (LinearLayout.LayoutParams)button.getLayoutParams();
    		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
    	    button.setTextColor(0xff009688);
            button.setLayoutParams(buttonParams);
            button.setOnClickListener(new View.OnClickListener() 
            { 
                public void onClick(View view) 
                {
                    // OK reports showAd(true, …) and calls onAllAcknowledged before the dialog is
                    // dismissed.
                    WinDialogTask.this.owner.controller.showAd(true, outcome == 0 || outcome == 1);
                    WinDialogTask.this.owner.controller.onAllAcknowledged(null);
                    dialog.dismiss(); 
                } 
            } 
    	    );
        }
        else {
            // With no active player, the prompt, Cancel and OK are all hidden, leaving a dialog
            // that closes only through cancel.
            LayoutUtils.setVisibilities(messageView, 
                R.id.playAgainMessageTextView, View.GONE, R.id.cancelButton, View.GONE); 
            messageView.findViewById(R.id.OKButton).setVisibility(View.GONE); 
        }
        
        // Cancelling mirrors the Cancel button's showAd call and spinner reset.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            public void onCancel(DialogInterface dialog) 
            { 
                WinDialogTask.this.owner.controller.showAd(false, outcome == 0 || outcome == 1);
                owner.renderer.showSpinner = false; 
            }
            } 
        );

    	// The view is measured before setView so LayoutUtils.measureDialogWidth can use its size
    	// below.
    	messageView.measure(0, 0);   
        dialog.setView(messageView);
        // The dialog is shown only while the controller is connected. The width is still computed
        // from maxWidth and applied to the window either way.
        if (this.owner.controller.connected)
            dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = LayoutUtils.measureDialogWidth(dialog,lp,messageView, maxWidth);
        dialog.getWindow().setAttributes(lp);
    }
}// end class
