/*
 * Process-wide setup and shared state for the app. onCreate stores the application context,
 * restores a cached location from preferences, starts the Baidu map and location SDKs, loads the
 * family user cache, replaces the library's network error text and derives a numeric language code
 * from the device locale. Screens read and write the static flags and fields here; for example,
 * MainActivity reads isSelected and language. Location data flows from the SDK into
 * MyLocationListener, which fills DeviceInfo, publishes only the first fix through Notify and
 * always rewrites the cached copy.
 */
package com.fendarel.massage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.SDKInitializer;
import com.fendarel.massage.util.JumpThirdAppUtil;
import com.fendarel.massage.util.LeProxy;
import com.fendarel.massage.util.MyLogUtil;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.BaseApplication;
import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.bean.MyLocation;
import fenrolix.com.taxilibrary.model.FamilyUserCache;
import fenrolix.com.taxilibrary.observer.Notify;
import fenrolix.com.taxilibrary.utils.basic.BaiduMapUtils;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.ParcelableUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.CommonString;

import java.util.List;
import java.util.Locale;

public class MyApplication extends BaseApplication {
    private static final String TAG = "MyApplication";

    private MyLocationListener mMyLocationListener;
    private LocationClient mLocationClient;
    /**
     * The static fields are shared by every screen of the process and reset when the process
     * restarts; of these, only myLocation is restored from preferences here.
     */
    public static LeProxy mLeProxy;
    /**
     * Holds the cached location restored in onCreate when it is valid; otherwise it stays null
     * until the first fix arrives.
     */
    public static MyLocation myLocation;
    private static Context mContext;
    /**
     * The default 1 applies only until initLanguage runs at the end of onCreate; MainActivity
     * passes this value to the banner request.
     */
    public static int language = 1;
    public static int selectId = -1;
    public static int womenSyncPro = 0;

    //@context | 应用上下文
    public static Context getmContext() {
        return mContext;
    }

    private static boolean isMassagePasue;

    public static boolean isMassagePasue() {
        return isMassagePasue;
    }

    public static void setIsMassagePasue(boolean isMassagePasue) {
        MyApplication.isMassagePasue = isMassagePasue;
    }

    private static boolean isSelected;

    /**
     * MainActivity reads this to choose between MassagerActivity and ProgramActivity for a
     * logged-in user.
     */
    public static boolean isSelected() {
        return isSelected;
    }

    public static void setIsSelected(boolean isSelected) {
        MyApplication.isSelected = isSelected;
    }

    private static boolean isClickForUser;

    public static boolean isClickForUser() {
        return isClickForUser;
    }

    public static void setIsClickForUser(boolean isClickForUser) {
        MyApplication.isClickForUser = isClickForUser;
    }

    private static boolean isUseXiaomei;

    public static boolean isUseXiaomei() {
        return isUseXiaomei;
    }

    public static void setIsUseXiaomei(boolean isUseXiaomei) {
        MyApplication.isUseXiaomei = isUseXiaomei;
    }

    private static boolean isMassagaRun;

    public static boolean isMassagaRun() {
        return isMassagaRun;
    }

    public static void setIsMassagaRun(boolean isMassagaRun) {
        MyApplication.isMassagaRun = isMassagaRun;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //记录全局的上下文对象
        mContext=getApplicationContext();
        mLeProxy=LeProxy.getInstance();
        AccessLayerHost.getInstance(false);

        // MyLocationListener writes this cached copy; an empty value skips the restore.
        String location = PreferencesUtils.getString("MYLOCATION");
        MyLocation myL = null;
        if (!TextUtils.isEmpty(location)) {
            try {
                myL = JSON.parseObject(location, MyLocation.class);
                if (myL != null) {
                    // A cache is used only when both latitude and longitude are above 0; a zero,
                    // negative or unparsable entry leaves myLocation null, and parse errors are
                    // only printed.
                    if (myL.getLat() > 0 && myL.getLon() > 0) {
                        LogUtil.e(TAG, "cache mylocation = " + myL.toString());
                        myLocation = myL;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //初始化地图与定位SDK
        initMap();
        JumpThirdAppUtil.checkAppInstall(this);

        FamilyUserCache.getInstance().init();
        /*
         * 重新定义app网络请求错误的提示信息给工具库
         */
        CommonString.ERROR_NETWORK = this.getResources().getString(R.string.network_error);
        MyLogUtil.e("厂商" + Build.BRAND);
        initLanguage();
    }

    private void initLanguage() {
        // Builds language-COUNTRY from the default locale and maps it: zh-CN gives 1, zh-TW or
        // zh-HK gives 2, exactly in-ID gives 5, any ms prefix gives 7 and any vi prefix gives 8.
        // Anything else, e.g. en-US or zh-SG, gives 3.
        String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        MyLogUtil.e(language);
        if (language.equals("zh-CN")) {
            MyApplication.language = 1;
        } else if (language.equals("zh-TW") || language.equals("zh-HK")) {
            MyApplication.language = 2;
        } else if (language.equals("in-ID")) {
            MyApplication.language = 5;
        } else if (language.startsWith("ms")) {
            MyApplication.language = 7;
        } else if (language.startsWith("vi")) {
            MyApplication.language = 8;
        } else {
            MyApplication.language = 3;
        }
    }

    // 读取清单中的渠道名，读取不到时返回 DEFAULT
    private String getChannel() {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            applicationInfo = null;
        }
        if (applicationInfo == null) {
            return "DEFAULT";
        }
        String value = applicationInfo.metaData.getString("CHANNEL");
        return !TextUtils.isEmpty(value) ? value : "DEFAULT";
    }


    /**
     * Receives each fix from LocationClient once initMap has registered it.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            if (location == null) {
                return;
            }
            String pr = location.getProvince();
            String city = location.getCity();
            // Built from the raw fix before the blanking below, so the stored MyLocation keeps the
            // SDK's province and city even when one of them is empty.
            MyLocation.Builder builder = new MyLocation.Builder(location.getLongitude(), location.getLatitude(), MyLocation.TYPE_BD09);
            builder.citycode(location.getCityCode());
            builder.province(pr);
            builder.city(city);
            builder.district(location.getDistrict());
            builder.street(location.getStreet());
            builder.streetNumber(location.getStreetNumber());
            builder.road(location.getAddress().address);
            builder.building(location.getBuildingName());

            MyLocation myL = builder.build();
            // If either province or city is missing, both are cleared, so DeviceInfo and the log
            // never get one without the other.
            if (TextUtils.isEmpty(city)||TextUtils.isEmpty(pr)) {
                city = "";
                pr = "";
            }
            // The DeviceInfo fields are filled only while they are empty, so the first non-empty
            // values stay for the process; an empty pair leaves them open for a later fix.
            if (TextUtils.isEmpty(DeviceInfo.province)) {
                DeviceInfo.province = pr;
            }
            if (TextUtils.isEmpty(DeviceInfo.city)) {
                DeviceInfo.city = city;
            }

            // Only the first location of the process is published. If a valid cache was restored
            // in onCreate, no change notification is sent, but the cache below is still
            // overwritten with the newest fix for the next launch.
            if (MyApplication.myLocation == null) {
                MyApplication.myLocation = myL;
                Notify.getInstance().notifyChange("LBS_BAIDU_LOCATION_CHANGE", ParcelableUtil.marshall(myL));
            }
            PreferencesUtils.putString("MYLOCATION", JSON.toJSONString(myL));

            // The rest only logs the fix; each branch adds the extra fields that go with its
            // locType.
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(location.getLocType());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append("\nlontitude : ");
            sb.append(location.getLongitude());
            sb.append("\npr : ");
            sb.append(pr);
            sb.append("\ncity : ");
            sb.append(city);
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");
                sb.append(location.getAltitude());
                sb.append("\ndirection : ");
                sb.append(location.getDirection());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\ndescribe : ");
                sb.append("gps定位成功");

            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                //运营商信息
                sb.append("\noperationers : ");
                sb.append(location.getOperators());
                sb.append("\ndescribe : ");
                sb.append("网络定位成功");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                sb.append("\ndescribe : ");
                sb.append("离线定位成功，离线定位结果也是有效的");
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                sb.append("\ndescribe : ");
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                sb.append("\ndescribe : ");
                sb.append("网络不同导致定位失败，请检查网络是否通畅");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                sb.append("\ndescribe : ");
                sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            }
            sb.append("\nlocationdescribe : ");
            sb.append(location.getLocationDescribe());
            List<Poi> list = location.getPoiList();
            if (list != null) {
                sb.append("\npoilist size = : ");
                sb.append(list.size());
                for (Poi p : list) {
                    sb.append("\npoi= : ");
                    sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
                }
            }
            LogUtil.e(TAG, sb.toString());
        }

    }


    // @method | 初始化地图SDK，并进行相关变量初始化
    public void initMap() {
        //先进行同意隐私条款
        SDKInitializer.setAgreePrivacy(this, true);
        //初始化地图SDK相关条件
        SDKInitializer.initialize(this);
        //先进行同意隐私条款
        LocationClient.setAgreePrivacy(true);
        // The client is created and the listener registered once; a later call finds
        // mLocationClient set and skips this step. If construction throws, the error is printed
        // and the client stays null.
        if (mLocationClient == null) {
            try {
                //初始化一个定位请求SDK对象
                mLocationClient = new LocationClient(this.getApplicationContext());

                //如果回应监听器此时还没有初始化的话，先进行初始化，避免发生空指针异常
                if (mMyLocationListener == null) {
                    mMyLocationListener = new MyLocationListener();
                }
                //将回调监听方法注册给SDK对象，注意：该回调在定位出结果后执行
                mLocationClient.registerLocationListener(mMyLocationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startLocation() {
        //根据定义的默认参数进行开启定位请求，这里是一次性请求
        startLocation(getDefaultLocationOption());
    }

    /**
     * Needs the mLocationClient created by initMap. A call made while a request is running is
     * ignored, so its option is not applied.
     */
    public void startLocation(LocationClientOption option) {
        //如果已经开启定位请求了，则不进行下一次
        if (mLocationClient.isStarted()) {
            LogUtil.e(TAG, "mLocationClient.isStarted()");
            return;
        }
        //如果当前开启定位时传入的参数是null的话，那么就设置为默认参数
        if (option == null) {
            option = getDefaultLocationOption();
        }
        //将定位参数设置到这个sdk对象中去
        mLocationClient.setLocOption(option);
        //执行开启操作
        mLocationClient.start();
        LogUtil.e(TAG, "mLocationClient.Started");
    }

    public void stopLocation() {
        //如果当前已经开启了定位请求，那么就进行关闭定位操作
        if (mLocationClient.isStarted()) {
            //将配置的定位请求参数项清空
            mLocationClient.setLocOption(null);
            //执行对定位请求对象的关闭方法
            mLocationClient.stop();
        }
    }


    /**
     * With the address flag set, the listener's fix carries the province, city, district and
     * street values it copies into MyLocation and DeviceInfo.
     */
    private LocationClientOption getDefaultLocationOption() {
        // gps 和 网络定位都开启
        // 一次性请求模式,设置定位间隔为0
        //获取定位的参数对象，这是一个百度SDK提供给我们的类，便于设置定位相关参数
        LocationClientOption locationOption = new LocationClientOption();
        //设置定位的模式，Hight_Accuracy：高精度
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //选择BD09LL坐标系
        locationOption.setCoorType(BaiduMapUtils.COOR_BD09LL);
        //设置发起定位的间隔（0 即只定位一次）
        locationOption.setScanSpan(0);
        locationOption.setIgnoreKillProcess(true);
        //可选，设置是否需要地址信息
        locationOption.setIsNeedAddress(true);
        return locationOption;
    }
}
