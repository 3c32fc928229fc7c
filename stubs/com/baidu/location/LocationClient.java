/* Stand-in for the Baidu location client (com.baidu.location.LocationClient). The "device" is a
 * position set for this machine: <data dir>/location.properties (data dir = system property
 * "baidu.data" or stubs/baidu under the working directory), with lat, lon, locType, radius,
 * province, city, cityCode, district, street, streetNumber, address, building, describe; the
 * system property "baidu.location" ("lat,lon") overrides the coordinates. The position is
 * reported as given, whatever coordinate type is asked for. Each start() reports one fix to the
 * registered listeners on the main thread; with no position set the fix is a criteria failure. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class LocationClient {
    private static boolean agreePrivacy;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /** A null option restores the defaults. */
    public void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        final BDLocation location = locate(option);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener l : new ArrayList<>(listeners)) {
                    l.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private static BDLocation locate(LocationClientOption option) {
        BDLocation loc = new BDLocation();
        loc.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        Properties p = new Properties();
        File file = new File(System.getProperty("baidu.data", "stubs/baidu"), "location.properties");
        if (file.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String override = System.getProperty("baidu.location");
        if (override != null && override.contains(",")) {
            p.setProperty("lat", override.split(",")[0].trim());
            p.setProperty("lon", override.split(",")[1].trim());
        }
        if (p.getProperty("lat") == null || p.getProperty("lon") == null) {
            return loc;
        }
        loc.latitude = Double.parseDouble(p.getProperty("lat"));
        loc.longitude = Double.parseDouble(p.getProperty("lon"));
        loc.locType = Integer.parseInt(p.getProperty("locType", String.valueOf(BDLocation.TypeNetWorkLocation)));
        loc.radius = Float.parseFloat(p.getProperty("radius", "30"));
        if (option.needAddress) {
            loc.province = p.getProperty("province");
            loc.city = p.getProperty("city");
            loc.cityCode = p.getProperty("cityCode");
            loc.district = p.getProperty("district");
            loc.street = p.getProperty("street");
            loc.streetNumber = p.getProperty("streetNumber");
            loc.addrStr = p.getProperty("address");
            loc.buildingName = p.getProperty("building");
        }
        if (option.needLocationDescribe) {
            loc.locationDescribe = p.getProperty("describe");
        }
        return loc;
    }
}
