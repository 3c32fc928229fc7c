/*
 * Holds one map point and its address, and moves the point between two coordinate systems by
 * rewriting its own fields. Instances come from the no-arg constructor plus setters, from Builder,
 * or from a Parcel through CREATOR, and all three fill the same eleven fields. gcjLocation and
 * baiduLocation read type, convert only when the point is in the other system, then set type so
 * that a second call does nothing.
 */
package fenrolix.com.taxilibrary.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A located point with its address parts. type names the coordinate system of lon/lat
 * ({@link #TYPE_GCJ02} or {@link #TYPE_BD09}); gcjLocation() and baiduLocation() convert this
 * same object between the two. Plain getters and setters keep it fastjson-able.
 */
public class MyLocation implements Parcelable {
    /** Coordinates in GCJ02 (the national survey datum other map apps use). */
    public static final int TYPE_GCJ02 = 1;
    /** Coordinates in BD09 (Baidu's). */
    public static final int TYPE_BD09 = 2;
    /**
     * Scale for the sine and cosine correction terms below: pi times 3000 over 180, about 52.36.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private double lon;
    private double lat;
    /**
     * Stays 0 after the no-arg constructor, which matches neither constant, so both conversions
     * leave the point unchanged until setType is called.
     */
    private int type;
    private String citycode;
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNumber;
    private String road;
    private String build;

    public MyLocation() {
    }

    /**
     * Copies every Builder value; the Builder's building becomes build here.
     */
    private MyLocation(Builder b) {
        lon = b.lon;
        lat = b.lat;
        type = b.type;
        citycode = b.citycode;
        province = b.province;
        city = b.city;
        district = b.district;
        street = b.street;
        streetNumber = b.streetNumber;
        road = b.road;
        build = b.building;
    }

    /** Converts BD09 coordinates to GCJ02 in place; GCJ02 ones stay as they are. */
    public MyLocation gcjLocation() {
        // BD09 to GCJ02: subtract the fixed offsets from lon and lat, take the point's radius and
        // angle about the origin, shrink each by a small sine or cosine term, and rebuild lon and
        // lat from them.
        if (type == TYPE_BD09) {
            double x = lon - 0.0065;
            double y = lat - 0.006;
            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
            lon = z * Math.cos(theta);
            lat = z * Math.sin(theta);
            // Setting type last keeps a repeat call from shifting the point twice.
            type = TYPE_GCJ02;
        }
        return this;
    }

    /** Converts GCJ02 coordinates to BD09 in place; BD09 ones stay as they are. */
    public MyLocation baiduLocation() {
        // GCJ02 to BD09 runs the same steps backwards: it grows radius and angle by the small
        // terms, then adds the offsets. Example: lon 0, lat 0 gives z 0 and theta 0.000003, so the
        // result is lon 0.0065, lat 0.006.
        if (type == TYPE_GCJ02) {
            double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
            double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
            lon = z * Math.cos(theta) + 0.0065;
            lat = z * Math.sin(theta) + 0.006;
            type = TYPE_BD09;
        }
        return this;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    @Override
    public String toString() {
        // citycode, street and streetNumber are not printed.
        return "MyLocation{lon=" + lon + ", lat=" + lat + ", type=" + type + ", province=" + province
                + ", city=" + city + ", district=" + district + ", road=" + road + ", build=" + build + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field, because a
        // Parcel holds values by position, not by name; a new field has to be added at the same
        // spot in both places.
        dest.writeDouble(lon);
        dest.writeDouble(lat);
        dest.writeInt(type);
        dest.writeString(citycode);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(street);
        dest.writeString(streetNumber);
        dest.writeString(road);
        dest.writeString(build);
    }

    public static final Creator<MyLocation> CREATOR = new Creator<MyLocation>() {
        @Override
        public MyLocation createFromParcel(Parcel in) {
            MyLocation l = new MyLocation();
            l.lon = in.readDouble();
            l.lat = in.readDouble();
            l.type = in.readInt();
            l.citycode = in.readString();
            l.province = in.readString();
            l.city = in.readString();
            l.district = in.readString();
            l.street = in.readString();
            l.streetNumber = in.readString();
            l.road = in.readString();
            l.build = in.readString();
            return l;
        }

        @Override
        public MyLocation[] newArray(int size) {
            return new MyLocation[size];
        }
    };

    /**
     * Builder(lon, lat, type): longitude first.
     */
    public static class Builder {
        /**
         * Coordinates and type are fixed at construction; the address parts are optional and stay
         * null unless their method is called.
         */
        private final double lon;
        private final double lat;
        private final int type;
        private String citycode;
        private String province;
        private String city;
        private String district;
        private String street;
        private String streetNumber;
        private String road;
        private String building;

        public Builder(double lon, double lat, int type) {
            this.lon = lon;
            this.lat = lat;
            this.type = type;
        }

        /**
         * Each setter returns this so calls chain, e.g. new Builder(lon, lat,
         * TYPE_BD09).city(c).district(d).build().
         */
        public Builder citycode(String citycode) {
            this.citycode = citycode;
            return this;
        }

        public Builder province(String province) {
            this.province = province;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder district(String district) {
            this.district = district;
            return this;
        }

        public Builder street(String street) {
            this.street = street;
            return this;
        }

        public Builder streetNumber(String streetNumber) {
            this.streetNumber = streetNumber;
            return this;
        }

        public Builder road(String road) {
            this.road = road;
            return this;
        }

        public Builder building(String building) {
            this.building = building;
            return this;
        }

        /**
         * Each build() makes a new MyLocation from the current values, so one Builder can produce
         * several independent locations.
         */
        public MyLocation build() {
            return new MyLocation(this);
        }
    }
}
