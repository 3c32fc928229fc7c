/*
 * Keeps one static application Context for the connectivity check; dp2px takes its own Context.
 */
package fenrolix.com.taxilibrary.utils.basic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state and unit conversion. init must run before isNetworkConnected. */
public class MyUtil {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10.3 dp at density 2 gives
        // 20.6 + 0.5, so 21.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
