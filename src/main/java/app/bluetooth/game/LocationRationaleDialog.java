/*
 * Shows a one-button dialog explaining why location permission is needed. Title, message and
 * button sizes come from the screen width, and the message is capped at three quarters of that
 * width. The button only dismisses the dialog; no permission request or state change happens here.
 */
package app.bluetooth.game;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;
import math.LayoutUtils;

/**
 * Dialog explaining necessity of location permission
 */
public class LocationRationaleDialog implements Runnable {
    public final GameActivity host;

    public LocationRationaleDialog(GameActivity p) { host=p; }

    @Override
    public void run() {
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(host.activity).create();
        LayoutInflater i = host.activity.getLayoutInflater();
        final View view = i.inflate(R.layout.dialog_location_permission_rationale, null);

        DisplayMetrics d = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(host.activity, d);
        int pixels = d.widthPixels;
        int margin = pixels/30;
        // Padding is two thirds of the margin using integer math, so a 1080-px screen gives a
        // margin of 36 and padding of 24.
        int padding = margin*2/3;

        // For each TextView, make sure it is less than a certain width relative to dialog width, and
        // that the font is not too large (relative to device screen dimensions)
        int maxWidth = (int) (pixels*0.75f);
        float scaledPixels;
        // Button text is 5.2% of the screen width, about 56 px on a 1080-px screen.
        float scaledButtonPixels = pixels*0.052f;
        int scaledWidth = (int) (pixels*0.15f);

        TextView titleText = view.findViewById(R.id.titleTextView);
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) titleText.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        scaledPixels = pixels*0.05f;
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        titleText.setLayoutParams(params);

        TextView messageText = view.findViewById(R.id.messageTextView);
        params = (LinearLayout.LayoutParams) messageText.getLayoutParams();
        // The message has no top margin, so it sits directly below the title's bottom margin.
        params.setMargins(padding, 0, padding, padding);
        scaledPixels = pixels*0.045f;
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        messageText.setLayoutParams(params);
        messageText.measure(0,0);
        // The cap check adds the horizontal padding on both sides. For example, an 800-px line
        // plus 48 exceeds 810, so the view is pinned to 810.
        if (messageText.getMeasuredWidth()+2*padding > maxWidth)
            messageText.setWidth(maxWidth);

        // This layout's single button is looked up by the id cancelButton; its padding is set
        // directly rather than through layout params.
        Button ok = (Button) view.findViewById(R.id.cancelButton);
        ok.setPadding(padding, padding, padding, padding);
        ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledButtonPixels);
        ok.setTextColor(0xff009688);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.measure(0,0);
        dialog.setView(view);
        dialog.show();

        // Width is applied after show(), with 15% of the screen width passed as the last argument.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        int width = LayoutUtils.measureDialogWidth(dialog, mLayoutParams, view, scaledWidth);
        mLayoutParams.width = width;
        dialog.getWindow().setAttributes(mLayoutParams);
    }
}
