/* Stand-in for the Baidu map SDK initializer (com.baidu.mapapi.SDKInitializer): there is no map
 * engine to start, so it only remembers the privacy consent and that it was initialised. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean agreed;
    private static boolean initialized;

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreed = agree;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
