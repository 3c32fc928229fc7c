/* Stand-in for the Baidu search result type com.baidu.mapapi.search.poi.PoiDetailResult: the app asks for no
 * such search, so it holds nothing. */
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
