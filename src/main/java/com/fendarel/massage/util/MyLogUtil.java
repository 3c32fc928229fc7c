/*
 * Error-level logging, with a default tag for callers that give none.
 */
package com.fendarel.massage.util;

import android.util.Log;

/**
 * Error-level logging of the massager code.
 */
public class MyLogUtil {
    private static final String TAG = "Massage";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        // A null message is logged as "null".
        Log.e(tag, String.valueOf(msg));
    }
}
