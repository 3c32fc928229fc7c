// Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves here.
package com.hjq.permissions;

import android.Manifest;
import android.os.Build;

/**
 * Permission names and groups.
 */
public final class Permission {

    private Permission() {
    }

    public static final class Group {

        private Group() {
        }

        /** Scanning and connecting to BLE devices; before Android 12 a scan needs the location. */
        public static final String[] BLUETOOTH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
