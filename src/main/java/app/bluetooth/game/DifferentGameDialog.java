/*
 * Builds and shows a dialog used when the game picked by the device being joined differs from the
 * client's own choice, so the user can accept that game or back out. Text sizes and margins scale
 * with screen width, long lines are capped at three quarters of it, and the window width is set
 * after the dialog is shown. Cancelling, backing out, or finding the entry gone gives input back
 * to the host. A confirmed join instead adopts the remote game and starts a ConnectThread to the
 * entry's device.
 */
package app.bluetooth.game;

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

import com.altelix.bomg.GameActivity3;
import com.altelix.bomg.R;
import math.LayoutUtils;

/**
 * Shows a dialog when attempting to connect to a Group Owner, asking the client if they
 * actually want to play the game chosen in the group owner's settings
 */
public class DifferentGameDialog implements Runnable {
    public final GameActivity host;
    /**
     * Index of the game chosen by the remote device, adopted as the local choice if the user
     * accepts.
     */
    public final int gameIndex;
    /**
     * The discovered entry the user tried to join. Its stored name is checked against the device's
     * current name before any connection is made.
     */
    public final GameActivity.GameState.DeviceEntry entry;

    public DifferentGameDialog(GameActivity p, int index, GameActivity.GameState.DeviceEntry dev) {
        host=p; gameIndex = index; entry = dev;
    }

    @Override
    public void run() {
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(host.activity).create();
        LayoutInflater i = host.activity.getLayoutInflater();
        final View view = i.inflate(R.layout.dialog_different_game, null);

        DisplayMetrics d = new DisplayMetrics();
        LayoutUtils.getDisplayMetrics(host.activity, d);
        int pixels = d.widthPixels;
        // On a 1080-pixel-wide screen, the margin is 36 px, text lines are capped at 810 px, the
        // title uses 64.8 px and the body text uses 48.6 px.
        int margin = pixels/30;

        // For each TextView, make sure it is less than a certain width relative to dialog width, and
        // that the font is not too large (relative to device screen dimensions)
        int maxWidth = (int) (pixels*0.75f);
        float scaledPixels;
        // Passed to LayoutUtils.measureDialogWidth when the window width is worked out after
        // showing; this is 15% of the screen width.
        int scaledWidth = (int) (pixels*0.15f);

        TextView titleText = view.findViewById(R.id.titleTextView);
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) titleText.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        scaledPixels = pixels*0.06f;
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        titleText.setLayoutParams(params);

        TextView groupOwnerGameText = view.findViewById(R.id.groupOwnerGameTextView);
        params = (LinearLayout.LayoutParams) groupOwnerGameText.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        groupOwnerGameText.setText("Game picked by group owner:   " + GameActivity3.getGameName(gameIndex));
        scaledPixels = pixels*0.045f;
        groupOwnerGameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        groupOwnerGameText.setLayoutParams(params);
        // measure(0,0) measures the view without constraints, giving the single-line text width.
        // If that width plus both margins exceeds the cap, the view is pinned to the cap width.
        groupOwnerGameText.measure(0,0);
        if (groupOwnerGameText.getMeasuredWidth()+2*margin > maxWidth)
            groupOwnerGameText.setWidth(maxWidth);

        TextView clientGameText = view.findViewById(R.id.clientGameTextView);
        params = (LinearLayout.LayoutParams) clientGameText.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        clientGameText.setText("Game picked by you:   " + GameActivity3.getGameName(host.gameIndex));
        scaledPixels = pixels*0.045f;
        clientGameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        clientGameText.setLayoutParams(params);
        clientGameText.measure(0,0);
        if (clientGameText.getMeasuredWidth()+2*margin > maxWidth)
            clientGameText.setWidth(maxWidth);

        TextView playMessage = view.findViewById(R.id.playMessageTextView);
        params = (LinearLayout.LayoutParams) playMessage.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        playMessage.setText("Do you want to play " + GameActivity3.getGameName(gameIndex) + " anyway?");
        scaledPixels = pixels*0.045f;
        playMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        playMessage.setLayoutParams(params);
        playMessage.measure(0,0);
        if (playMessage.getMeasuredWidth()+2*margin > maxWidth)
            playMessage.setWidth(maxWidth);

        Button cancel = (Button) view.findViewById(R.id.cancelButton);
        params = (LinearLayout.LayoutParams) cancel.getLayoutParams();
        scaledPixels = pixels*0.05f;
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        // Opaque ARGB colour, shared by both buttons.
        cancel.setTextColor(0xff009688);
        cancel.setLayoutParams(params);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and hands input back; no connection is attempted.
                dialog.dismiss();
                host.inputEnabled = true;
            }
        });

        Button yes = (Button) view.findViewById(R.id.yesButton);
        params = (LinearLayout.LayoutParams) yes.getLayoutParams();
        scaledPixels = pixels*0.05f;
        yes.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPixels);
        yes.setTextColor(0xff009688);
        yes.setLayoutParams(params);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Connect to group owner if still available
                host.surfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The device's current name must still match the name recorded at
                        // discovery; otherwise the entry is treated as gone.
                        if (entry.device.getName().equals(entry.name)) {
                            // The activity and the Bluetooth game both adopt the remote game index
                            // before the entry is selected and the connection thread starts.
                            host.gameIndex = gameIndex;
                            host.bluetoothGame.gameIndex = gameIndex;
                            GameActivity.GameState.selectEntry(host.state, entry);

                            host.bluetoothGame.connectThread =  host.bluetoothGame.new ConnectThread(entry.device, entry.name);
                            host.bluetoothGame.connectThread.start();
                        } else { // refresh the list if the group owner left
                            // On a name mismatch, the entry's sprite and list entry are removed,
                            // and input is handed back because no connection follows.
                            host.state.removeSprite(entry.sprite);
                            host.state.discovered.remove(entry);
                            host.inputEnabled = true;
                        }
                    }
                });

            }
        });

        // A back press or outside touch cancels the dialog without going through either button, so
        // input must be re-enabled here as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                host.inputEnabled = true;
            }
        });

        view.measure(0,0);
        dialog.setView(view);
        dialog.show();

        // Window attributes are set after show() from the width LayoutUtils.measureDialogWidth
        // derives from the measured view.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        int width = LayoutUtils.measureDialogWidth(dialog, mLayoutParams, view, scaledWidth);
        mLayoutParams.width = width;
        dialog.getWindow().setAttributes(mLayoutParams);
    }
}
