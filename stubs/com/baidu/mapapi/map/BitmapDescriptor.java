/* Stand-in for the Baidu map image handle (com.baidu.mapapi.map.BitmapDescriptor): keeps where the
 * image came from (a resource id or a view); there is no renderer to draw it. */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    final int resourceId;
    final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }

    public int getResourceId() {
        return resourceId;
    }

    public View getView() {
        return view;
    }
}
