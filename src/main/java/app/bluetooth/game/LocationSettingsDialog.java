/*
 * Shows a two-button dialog asking the user to turn on location, with sizes scaled from the screen
 * width. On API 29 and later, OK checks location again. If it is still off, OK either calls
 * BluetoothGame.requestLocation or opens the system location settings, depending on
 * canRequestLocation. If location is on, or on older releases, OK dims the search icon and
 * restarts the search. Both buttons and cancellation give input back to the host.
 */
package app.bluetooth.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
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
 * Dialog asking the user to turn on location services
 */
public class LocationSettingsDialog implements Runnable {

    public final GameActivity host;

    public LocationSettingsDialog(GameActivity p) { host=p; }

    @Override
    public void run() {
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(host.activity).create();
        LayoutInflater i = host.activity.getLayoutInflater();
        final View view = i.inflate(R.layout.dialog_location_settings, null);

        DisplayMetrics d = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(host.activity, d);
        int pixels = d.widthPixels;
        int margin = pixels/30;
        // On a 1080-px screen this gives a margin of 36, padding of 24, and a line cap of 810.
        int padding = margin*2/3;
        int maxWidth = (int) (pixels*0.75f);
        float scaledTextPixels;
        float scaledButtonPixels = pixels*0.052f;
        // Passed to LayoutUtils.measureDialogWidth once the dialog is showing.
        int scaledWidth = (int) (pixels*0.15f);

        TextView titleText = view.findViewById(R.id.titleTextView);
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) titleText.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        scaledTextPixels = pixels*0.05f;
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextPixels);
        titleText.setLayoutParams(params);

        TextView messageText = view.findViewById(R.id.messageTextView);
        params = (LinearLayout.LayoutParams) messageText.getLayoutParams();
        // No top margin, so the message sits directly under the title.
        params.setMargins(padding, 0, padding, padding);
        scaledTextPixels = pixels*0.045f;
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextPixels);
        messageText.setLayoutParams(params);
        messageText.measure(0,0);
        // The cap check counts the padding on both sides of the message.
        if (messageText.getMeasuredWidth()+2*padding > maxWidth)
            messageText.setWidth(maxWidth);

        Button ok = (Button) view.findViewById(R.id.OKButton);
        ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledButtonPixels);
        ok.setTextColor(0xff009688);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                BluetoothGame game = host.bluetoothGame;
                // The location check only runs on API 29 and later; older releases go straight to
                // searching.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (!game.locationManager.isLocationEnabled()) {
                        // canRequestLocation chooses between the in-game request and sending the
                        // user to the system location settings screen.
                        if (game.canRequestLocation)
                            game.requestLocation();
                        else {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The settings screen is started from the game's context, and the
                            // search is not restarted on this path.
                            game.context.startActivity(intent);
                        }
                    } else {
                        // Uses the same 0.4 alpha the client setup gives the search icon while a
                        // search is running.
                        game.gameActivity.state.searchIcon.color[3] = 0.4f;
                        game.startSearch(true);
                    }
                } else {
                    game.gameActivity.state.searchIcon.color[3] = 0.4f;
                    game.startSearch(true);
                }
                // Input comes back on every OK path, including when the settings screen has been
                // opened.
                host.inputEnabled = true;
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancelButton);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledButtonPixels);
        cancel.setTextColor(0xff009688);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                host.inputEnabled = true;
            }
        });

        // Covers back press and outside touch, which skip both buttons.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                host.inputEnabled = true;
            }
        });

        view.measure(0,0);
        dialog.setView(view);
        dialog.show();

        // Width is applied after show() from the width LayoutUtils.measureDialogWidth derives from
        // the measured view.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        int width = LayoutUtils.measureDialogWidth(dialog, mLayoutParams, view, scaledWidth);
        mLayoutParams.width = width;
        dialog.getWindow().setAttributes(mLayoutParams);
    }
}
