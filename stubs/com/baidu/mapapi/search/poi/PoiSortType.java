/* Stand-in for the Baidu nearby search order (com.baidu.mapapi.search.poi.PoiSortType). */
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
    comprehensive, distance_from_near_to_far
}
