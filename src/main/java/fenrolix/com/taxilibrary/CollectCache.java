/*
 * Keeps a second hospital favourites list in preferences as a JSON array. It uses the same
 * HOSPITAL_POI prefix, but the key is followed by DeviceInfo.phone instead of uid, so whenever
 * phone and uid differ it reads and writes a different entry from Cache. Each operation loads and
 * parses the array, changes the list, then serializes and saves the whole list.
 */
package fenrolix.com.taxilibrary;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.search.core.PoiInfo;

import fenrolix.com.taxilibrary.bean.MyPoiInfo;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum CollectCache {
    INSTANCE;

    private static String TAG = "CollectCache";

    public  List<MyPoiInfo> getHospitalCollectList() {
        String str = getHospitalIsCollectString();
        if (TextUtils.isEmpty(str) || "[]".equals(str)) {
            return new ArrayList<>();
        } else {
            List<MyPoiInfo> list = JSON.parseArray(str, MyPoiInfo.class);
            if (null != list && list.size() > 0) {
                return list;
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Matches the POI by wrapping it in MyPoiInfo and testing it against the stored list with
     * equals.
     */
    private  boolean hospitalIsCollected(PoiInfo p) {
        if (null == p) {
            return false;
        }
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> list = getHospitalCollectList();
        if (null == list) {
            return false;
        }
        if (list.contains(pp)) {
            return true;
        } else {
            return false;
        }
    }

    public  void addHospitalCollect(PoiInfo p) {
        MyPoiInfo pp = new MyPoiInfo(p, true);
        List<MyPoiInfo> ls = getHospitalCollectList();
        Set<MyPoiInfo> set = new HashSet<>(ls);
        // The equal entry is removed first because HashSet.add would otherwise keep the old
        // element. For example, a stored entry whose collect flag is false is replaced by the new
        // one with the flag set to true.
        set.remove(pp);
        set.add(pp);
        saveHospitalIsCollectString(JSON.toJSONString(set));
    }

    public  void deleteHospitalCollect(PoiInfo p) {
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> ls = getHospitalCollectList();
        ls.remove(pp);
        saveHospitalIsCollectString(JSON.toJSONString(ls));
    }

    /**
     * Changes flags only on entries that are already stored; a missing POI is not added, and an
     * empty list is not saved.
     */
    public  void hospitalCollectSwitch(PoiInfo p, boolean isAdd) {
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> ls = getHospitalCollectList();
        if (null != ls && ls.size() > 0) {
            for (MyPoiInfo myPoiInfo : ls) {
                if (pp.equals(myPoiInfo)) {
                    myPoiInfo.setCollect(isAdd);
                }
            }
            saveHospitalIsCollectString(JSON.toJSONString(ls));
        }
    }

    public  void collectHospital(PoiInfo p) {
        hospitalCollectSwitch(p, true);
    }

    private  String getHospitalIsCollectString() {
        // The key is built from phone, so each phone value has its own separate list.
        String str =  PreferencesUtils.getString(PreferencesConstans.Collect.HOSPITAL_POI + DeviceInfo.phone);
        LogUtil.d(TAG, "getDownRemindStr   " + str);
        return str;
    }

    private void saveHospitalIsCollectString(String s) {
        PreferencesUtils.putString(PreferencesConstans.Collect.HOSPITAL_POI + DeviceInfo.phone, s);
    }
}
