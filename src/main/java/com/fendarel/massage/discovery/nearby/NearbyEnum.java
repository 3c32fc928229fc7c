package com.fendarel.massage.discovery.nearby;

import com.fendarel.massage.R;

/**
 * What NearbyActivity looks for: the "NearbyFlag" extra (1 hospitals, 2 stores), the search
 * keyword and the marker icon.
 */
public enum NearbyEnum {
    HOSP(1, "医院", R.drawable.near_ico_hosp),
    STORE(2, "药店", R.drawable.near_ico_store);

    private final int flag;
    private final String name;
    private final int resourceId;

    NearbyEnum(int flag, String name, int resourceId) {
        this.flag = flag;
        this.name = name;
        this.resourceId = resourceId;
    }

    /** The type of a "NearbyFlag" value; an unknown flag gives hospitals, the extra's default. */
    public static NearbyEnum valueOf(int flag) {
        for (NearbyEnum e : values()) {
            if (e.flag == flag) {
                return e;
            }
        }
        return HOSP;
    }

    /** The keyword searched near the location. */
    public String getName() {
        return name;
    }

    /** The marker icon drawn for each place. */
    public int getResourceId() {
        return resourceId;
    }
}
