/*
 * Persists three favourite lists (hospital POIs, store POIs and health news items) as JSON arrays
 * in preferences. Each key is a Collect constant followed by DeviceInfo.uid, so each uid has its
 * own lists. Every operation reads the stored string, parses it with fastjson into a list, changes
 * that list and writes the whole array back. Membership tests and removals rely on equals of
 * MyPoiInfo or HealthInfoListBean. Baidu PoiInfo arguments are first wrapped in MyPoiInfo so they
 * can be compared with stored entries.
 */
package fenrolix.com.taxilibrary;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.search.core.PoiInfo;

import fenrolix.com.taxilibrary.bean.HealthInfoListBean;
import fenrolix.com.taxilibrary.bean.MyPoiInfo;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum Cache {
    INSTANCE;

    private static String TAG = "Cache";

    /**
     * A missing, empty or "[]" value returns a new empty ArrayList without parsing, and so does a
     * parse that yields null or no elements, so the result is never null.
     */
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

    public  boolean hospitalIsCollected(PoiInfo p) {
        if (null == p) {
            return false;
        }
        // The wrapped value is built with the one-argument constructor; contains then matches it
        // against stored entries using MyPoiInfo.equals.
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> list = getHospitalCollectList();
        if (null == list) {
            return false;
        }
        if (list.contains(pp)) {
            return true;
        } else {
            LogUtil.d(TAG, "hospitalIsCollected   false");
            return false;
        }
    }

    /**
     * The entries pass through a HashSet so that an equal entry is not stored twice. The saved
     * array follows hash order, not insertion order. If an equal entry already exists, HashSet.add
     * keeps the old element, so its stored collect flag is not replaced by true.
     */
    public  void addHospitalCollect(PoiInfo p) {
        MyPoiInfo pp = new MyPoiInfo(p, true);
        List<MyPoiInfo> ls = getHospitalCollectList();
        Set<MyPoiInfo> set = new HashSet<>(ls);
        set.add(pp);
        saveHospitalIsCollectString(JSON.toJSONString(set));
    }

    /**
     * List.remove deletes only the first equal entry, and the list is saved even when nothing
     * matched.
     */
    public  void deleteHospitalCollect(PoiInfo p) {
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> ls = getHospitalCollectList();
        ls.remove(pp);
        saveHospitalIsCollectString(JSON.toJSONString(ls));
    }

    public  void deleteHospitalCollect(MyPoiInfo pp) {
        if (null == pp) {
            return;
        }
        List<MyPoiInfo> ls = getHospitalCollectList();
        ls.remove(pp);
        saveHospitalIsCollectString(JSON.toJSONString(ls));
    }

    /**
     * This only changes the collect flag on entries already stored; a POI that is not in the list
     * is not added. When the list is empty, nothing is written.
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

    /**
     * Marks an existing entry as collected; adding a new hospital needs addHospitalCollect.
     */
    public  void collectHospital(PoiInfo p) {
        hospitalCollectSwitch(p, true);
    }

    private  String getHospitalIsCollectString() {
        // Appending uid keeps each user's list under its own key, so changing DeviceInfo.uid
        // switches to a different list.
        String str =  PreferencesUtils.getString(PreferencesConstans.Collect.HOSPITAL_POI + DeviceInfo.uid);
        LogUtil.d(TAG, "getHospitalIsCollectString   " + str);
        return str;
    }

    private void saveHospitalIsCollectString(String s) {
        LogUtil.d(TAG, "saveHospitalIsCollectString   " + s);
        PreferencesUtils.putString(PreferencesConstans.Collect.HOSPITAL_POI + DeviceInfo.uid, s);
    }


    /**
     * Writes a caller-supplied list as is, without the duplicate handling used by the add methods.
     */
    public void saveHospitalIsCollectString(List<MyPoiInfo> list) {
        LogUtil.d(TAG, "saveHospitalIsCollectString   " + list);
        String s = JSON.toJSONString(list);
        PreferencesUtils.putString(PreferencesConstans.Collect.HOSPITAL_POI + DeviceInfo.uid, s);
    }

    public  List<MyPoiInfo> getStoreCollectList() {
        String str = getStoreIsCollectString();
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

    public  boolean storeCollected(PoiInfo p) {
        if (null == p) {
            return false;
        }
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> list = getStoreCollectList();
        if (null == list) {
            return false;
        }
        if (list.contains(pp)) {
            return true;
        } else {
            LogUtil.d(TAG, "storeCollected   false");
            return false;
        }
    }

    /**
     * Same steps as addHospitalCollect, applied to the STORE_POI key, including the HashSet
     * behaviour that keeps an existing equal entry.
     */
    public void addStoreCollect(PoiInfo p) {
        MyPoiInfo pp = new MyPoiInfo(p, true);
        List<MyPoiInfo> ls = getStoreCollectList();
        Set<MyPoiInfo> set = new HashSet<>(ls);
        set.add(pp);
        saveStoreIsCollectString(JSON.toJSONString(set));
    }

    public  void deleteStoreCollect(PoiInfo p) {
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> ls = getStoreCollectList();
        ls.remove(pp);
        saveStoreIsCollectString(JSON.toJSONString(ls));
    }

    /**
     * Returns true only if an equal entry was found and removed; the list is saved in both cases.
     */
    public  boolean deleteStoreCollect(MyPoiInfo pp) {
        if (null == pp) {
            return false;
        }
        List<MyPoiInfo> ls = getStoreCollectList();
        boolean b = ls.remove(pp);
        saveStoreIsCollectString(JSON.toJSONString(ls));
        return b;
    }

    /**
     * Updates flags only on stored entries equal to the wrapped POI, and skips saving when the
     * list is empty.
     */
    public  void storeCollectSwitch(PoiInfo p, boolean isAdd) {
        MyPoiInfo pp = new MyPoiInfo(p);
        List<MyPoiInfo> ls = getStoreCollectList();
        if (null != ls && ls.size() > 0) {
            for (MyPoiInfo myPoiInfo : ls) {
                if (pp.equals(myPoiInfo)) {
                    myPoiInfo.setCollect(isAdd);
                }
            }
            saveStoreIsCollectString(JSON.toJSONString(ls));
        }
    }

    public  void collectStore(PoiInfo p) {
        storeCollectSwitch(p, true);
    }

    private  String getStoreIsCollectString() {
        String str =  PreferencesUtils.getString(PreferencesConstans.Collect.STORE_POI + DeviceInfo.uid);
        LogUtil.d(TAG, "getHospitalIsCollectString   " + str);
        return str;
    }

    private void saveStoreIsCollectString(String s) {
        LogUtil.d(TAG, "saveHospitalIsCollectString   " + s);
        PreferencesUtils.putString(PreferencesConstans.Collect.STORE_POI + DeviceInfo.uid, s);
    }

    /**
     * Unlike the hospital overload, this writes without logging.
     */
    public void saveStoreIsCollectString(List<MyPoiInfo> list) {
        String s = JSON.toJSONString(list);
        PreferencesUtils.putString(PreferencesConstans.Collect.STORE_POI + DeviceInfo.uid, s);
    }

    public  List<HealthInfoListBean> getNewsCollectList() {
        String str = getNewsCollectString();
        if (TextUtils.isEmpty(str) || "[]".equals(str)) {
            return new ArrayList<>();
        } else {
            List<HealthInfoListBean> list = JSON.parseArray(str, HealthInfoListBean.class);
            if (null != list && list.size() > 0) {
                return list;
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * News items are compared directly with HealthInfoListBean.equals; they are not wrapped first.
     */
    public boolean newsCollected(HealthInfoListBean p) {
        if (null == p) {
            return false;
        }
        List<HealthInfoListBean> list = getNewsCollectList();
        if (null == list) {
            return false;
        }
        if (list.contains(p)) {
            return true;
        } else {
            LogUtil.d(TAG, "newsCollected   false");
            return false;
        }
    }

    /**
     * A null item is ignored. An equal item that is already stored is kept as is, because
     * HashSet.add does not replace it.
     */
    public void addNewsCollect(HealthInfoListBean p) {
        if (null == p) {
            return;
        }
        List<HealthInfoListBean> ls = getNewsCollectList();
        Set<HealthInfoListBean> set = new HashSet<>(ls);
        set.add(p);
        saveNewsCollectString(JSON.toJSONString(set));
    }

    /**
     * Removes the first equal item and saves the list even when nothing was removed.
     */
    public  void deleteNewsCollect(HealthInfoListBean p) {
        if (null == p) {
            return;
        }
        List<HealthInfoListBean> ls = getNewsCollectList();
        ls.remove(p);
        saveNewsCollectString(JSON.toJSONString(ls));
    }

    private  String getNewsCollectString() {
        String str =  PreferencesUtils.getString(PreferencesConstans.Collect.NEWS_POI + DeviceInfo.uid);
        LogUtil.d(TAG, "getNewsCollectString   " + str);
        return str;
    }

    private void saveNewsCollectString(String s) {
        LogUtil.d(TAG, "saveNewsCollectString   " + s);
        PreferencesUtils.putString(PreferencesConstans.Collect.NEWS_POI + DeviceInfo.uid, s);
    }



}
