// Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves here.
package com.hjq.permissions;

import java.util.List;

/**
 * Result of a permission request.
 */
public interface OnPermissionCallback {

    /** Some or all permissions are granted; all tells whether every one is. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions are denied; never tells whether the user chose not to be asked again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
