/*
 * Builds and shows a confirmation dialog asking whether to disconnect the player at one seat and
 * let the CPU play in their place. The dialog is stored in owner.dialog so the button listeners
 * can dismiss it, and all text sizes and margins scale with the screen width. The OK button adds
 * the seat to owner.substitutedSeats and closes that player's Bluetooth socket. Every way out of
 * the dialog (OK, Cancel or cancelling it) clears touchController.tapPending, so further taps are
 * accepted again.
 */
package app.game.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import math.LayoutUtils;
import com.altelix.bomg.R;

public class SeatDoubleTapTask implements Runnable {
    public final GameBoardView owner; public final int seat;
    public SeatDoubleTapTask(GameBoardView view, int disconnectedSeat) {
        this.owner = view; this.seat = disconnectedSeat;
    }

    @Override public void run() {
        // The name comes through seatOrder[seat], while the socket further down is taken from
        // players.get(seat) directly.
        String playerName = owner.controller.playerNames[owner.controller.seatOrder[seat]];
        owner.dialog = new AlertDialog.Builder(this.owner.activity).create();  
        
        View messageView = this.owner.activity.getLayoutInflater( ).inflate(
            R.layout.dialog_disconnect_connection_message, null);
        Button button; 
        DisplayMetrics metrics = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(this.owner.activity, metrics);
        // For a 1080-pixel-wide screen: title 57.24 px, message 48.6 px, buttons 54 px, margin 36,
        // message width cap 810 and button width 162.
        float titleTextSize = 0.053f * metrics.widthPixels;
        float textSize = 0.045f * metrics.widthPixels;
        float buttonSize = 0.05f * metrics.widthPixels;
        int margin = metrics.widthPixels / 30;
        int maxWidth = (int)(0.75f * metrics.widthPixels);
        int maxButtonWidth = (int)(0.15f * metrics.widthPixels);

        TextView textView = messageView.findViewById(R.id.titleTextView);
        LinearLayout.LayoutParams textAreaParams;
            textAreaParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
        textAreaParams.setMargins( margin, margin, margin, margin);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        textView.setLayoutParams(textAreaParams);
        
        textView = messageView.findViewById(R.id.messageTextView);
            textAreaParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
        textAreaParams.setMargins( margin, margin, margin, margin);
        // The left-to-right mark goes before the name so that a right-to-left name does not
        // reorder the text around it.
        String fullMessage = "Are you sure you want to disconnect \u200e" + playerName + ", " +
            "and substitute CPU for him/her?";
        textView.setText(fullMessage);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setLayoutParams(textAreaParams);
        // Measuring with unspecified sizes gives the text's natural one-line width; if that plus
        // both margins exceeds 75% of the screen, the width is capped so the message wraps.
        textView.measure(0, 0);  
            if (2 * margin + textView.getMeasuredWidth() > maxWidth)
                textView.setWidth(maxWidth);
    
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
    	        owner.dialog.dismiss(); 
                owner.touchController.tapPending = false; 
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
                owner.substitutedSeats.add(Integer.valueOf(seat));
                // A null socket is skipped, and any exception from close is swallowed, so the
                // dialog is still dismissed.
                BluetoothSocket socket = owner.controller.players.get(seat).socket;
                if (socket != null)
                    try { socket.close(); } catch (Exception ex) { }
    	        owner.dialog.dismiss(); 
                owner.touchController.tapPending = false; 
    	    } 
        } 
    	);

        // Back or an outside touch cancels the dialog without any button, so tapPending has to be
        // cleared here as well.
        owner.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            public void onCancel(DialogInterface dialog) { owner.touchController.tapPending = false; }
            } 
        );

    	messageView.measure(0, 0);  
        owner.dialog.setView(messageView);
        // The dialog is shown only while the controller is connected, but the window width below
        // is set either way.
        if (owner.controller.connected)
            owner.dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = LayoutUtils.measureDialogWidth(owner.dialog, lp, messageView, maxButtonWidth);
        owner.dialog.getWindow().setAttributes(lp);
    }
}// end class
