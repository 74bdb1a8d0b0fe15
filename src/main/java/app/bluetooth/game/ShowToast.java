package app.bluetooth.game;

import android.widget.Toast;

/**
 * Shows the given message as a long toast
 */
public class ShowToast implements Runnable {
    public final GameActivity host;
    public final String message;

    public ShowToast(GameActivity h, String m) { host=h; message=m; }

    @Override
    public void run() {
        Toast.makeText(host.activity, message, Toast.LENGTH_LONG).show();
    }
}
