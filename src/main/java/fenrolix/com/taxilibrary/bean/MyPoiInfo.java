/*
 * Flattens a search result into plain fields so it can be stored and compared. The constructors
 * copy from PoiInfo, and the setters fill it otherwise. equals and hashCode decide duplicates by
 * name and exact coordinates only, leaving uid, address, phoneNum and collect out.
 */
package fenrolix.com.taxilibrary.bean;

import com.baidu.mapapi.search.core.PoiInfo;

/**
 * A place kept in the collect lists: the fields of a search PoiInfo plus a collect flag. Two are
 * equal when they are the same place (same name at the same coordinates), whatever the flag.
 * Plain getters and setters keep it fastjson-able.
 */
public class MyPoiInfo {
    private String uid;
    private String name;
    private String address;
    private String phoneNum;
    private double lat;
    private double lon;
    private boolean collect;

    public MyPoiInfo() {
    }

    public MyPoiInfo(PoiInfo p) {
        this(p, false);
    }

    public MyPoiInfo(PoiInfo p, boolean collect) {
        // A null PoiInfo, or one without a location, leaves the matching fields null or 0, so such
        // places get coordinates 0, 0.
        if (p != null) {
            uid = p.uid;
            name = p.name;
            address = p.address;
            phoneNum = p.phoneNum;
            if (p.location != null) {
                lat = p.location.latitude;
                lon = p.location.longitude;
            }
        }
        this.collect = collect;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MyPoiInfo)) {
            return false;
        }
        MyPoiInfo other = (MyPoiInfo) o;
        // Double.compare matches bits, so 0.0 and -0.0 differ and NaN equals NaN; coordinates must
        // match exactly, not within a tolerance.
        return Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal places share a hash: lat's bits
        // times 31 plus lon's bits, folded to 32 bits, times 31, plus name's hash (0 for null).
        long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon);
        return (int) (bits ^ (bits >>> 32)) * 31 + (name == null ? 0 : name.hashCode());
    }
}
