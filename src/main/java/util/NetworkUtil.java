package util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * The network check the game screens make before an ad, and the message when it fails.
 */
public class NetworkUtil {

    public static boolean hasNetwork(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNetworkError(Activity activity) {
        Toast.makeText(activity, "No network connection", Toast.LENGTH_SHORT).show();
    }
}
