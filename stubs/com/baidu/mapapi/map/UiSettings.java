/* Stand-in for the Baidu map gesture settings (com.baidu.mapapi.map.UiSettings): plain flags. */
package com.baidu.mapapi.map;

/**
 * Stores flags only; the SDK applies them.
 */
public class UiSettings {
    private boolean rotateGestures = true;
    private boolean overlookingGestures = true;
    private boolean compass;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
