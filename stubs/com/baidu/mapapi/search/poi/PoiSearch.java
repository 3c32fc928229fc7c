/* Stand-in for the Baidu place search (com.baidu.mapapi.search.poi.PoiSearch). It searches a data
 * file of places instead of the vendor's server: <data dir>/places.json, the data dir being the
 * system property "baidu.data" or stubs/baidu under the working directory. Each place is
 * {uid, name, kind, address, phone, lat, lon}. The answer reaches the listener on the main thread. */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Searches after this reach no listener. */
    public void destroy() {
        listener = null;
    }

    /**
     * Places whose name contains the keyword or whose kind equals it, within the radius of the
     * centre, nearest first when asked, page pageNum of pageCapacity places.
     */
    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.location == null || option.keyword == null) {
            return false;
        }
        final LatLng centre = option.location;
        List<PoiInfo> found = new ArrayList<>();
        for (PoiInfo p : loadPlaces(option.keyword)) {
            if (DistanceUtil.getDistance(centre, p.location) <= option.radius) {
                found.add(p);
            }
        }
        if (option.sortType == PoiSortType.distance_from_near_to_far) {
            Collections.sort(found, new Comparator<PoiInfo>() {
                @Override
                public int compare(PoiInfo a, PoiInfo b) {
                    return Double.compare(DistanceUtil.getDistance(centre, a.location),
                            DistanceUtil.getDistance(centre, b.location));
                }
            });
        }
        int from = Math.min(found.size(), option.pageNum * option.pageCapacity);
        int to = Math.min(found.size(), from + option.pageCapacity);
        final PoiResult result = new PoiResult(new ArrayList<>(found.subList(from, to)), found.size());
        final OnGetPoiSearchResultListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onGetPoiResult(result);
                }
            }
        });
        return true;
    }

    private static List<PoiInfo> loadPlaces(String keyword) {
        List<PoiInfo> list = new ArrayList<>();
        File file = new File(System.getProperty("baidu.data", "stubs/baidu"), "places.json");
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String name = o.optString("name");
                if (!name.contains(keyword) && !keyword.equals(o.optString("kind"))) {
                    continue;
                }
                PoiInfo p = new PoiInfo();
                p.uid = o.optString("uid");
                p.name = name;
                p.address = o.optString("address");
                p.phoneNum = o.optString("phone");
                p.location = new LatLng(o.getDouble("lat"), o.getDouble("lon"));
                list.add(p);
            }
        } catch (Exception e) {
            // No data file or a bad one: the search finds nothing.
            e.printStackTrace();
        }
        return list;
    }
}
