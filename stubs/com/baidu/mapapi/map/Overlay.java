/* Stand-in for a Baidu map overlay (com.baidu.mapapi.map.Overlay): a drawn item kept by BaiduMap. */
package com.baidu.mapapi.map;

public abstract class Overlay {
    int zIndex;

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public int getZIndex() {
        return zIndex;
    }
}
