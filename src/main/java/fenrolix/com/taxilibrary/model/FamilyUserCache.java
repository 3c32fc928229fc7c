package fenrolix.com.taxilibrary.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;

/** Family users of the current uid, kept as a JSON array under "FAMILY_USER" + uid. */
public class FamilyUserCache {
    private static final FamilyUserCache INSTANCE = new FamilyUserCache();
    private List<JSONObject> users = new ArrayList<>();

    public static FamilyUserCache getInstance() {
        return INSTANCE;
    }

    /** Restores the saved family users of DeviceInfo.uid; none saved or unreadable gives none. */
    public void init() {
        users = new ArrayList<>();
        String s = PreferencesUtils.getString("FAMILY_USER" + DeviceInfo.uid);
        if (s == null || s.isEmpty()) {
            return;
        }
        try {
            users.addAll(JSON.parseArray(s, JSONObject.class));
        } catch (RuntimeException e) {
            users.clear();
        }
    }
}
