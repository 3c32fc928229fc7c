package com.fendarel.massage.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Status bar colouring for screens without the massager title theme.
 */
public class StatusBarCompat {

    /** Paints the status bar of the activity in statusColor (Android 5.0 and later). */
    public static void compat(Activity activity, int statusColor) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(statusColor);
    }
}
