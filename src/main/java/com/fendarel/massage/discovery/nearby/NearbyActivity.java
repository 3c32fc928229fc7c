/*
 * Shows nearby hospitals or stores on a Baidu map, with a sliding drawer that holds either a
 * result list or one selected place. Once location permission is granted, initMap sets up the map
 * and a location client. Each location fix or large map move calls searchNearby, and its results
 * reach onGetPoiResult, which refills the shared list, redraws the markers and records which
 * marker belongs to which POI. Marker taps and list taps look places up in that marker map, and
 * showList and showItem switch the drawer content and resize the map. The place type and the last
 * searched map center are static, so the adapter can read them and they outlive a single screen.
 */
package com.fendarel.massage.discovery.nearby;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.util.JumpThirdAppUtil;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.util.StatusBarCompat;

import fenrolix.com.taxilibrary.Cache;
import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.activitys.BaseActivity;
import fenrolix.com.taxilibrary.bean.MyLocation;
import fenrolix.com.taxilibrary.observer.Notify;
import fenrolix.com.taxilibrary.observer.impl.EventObserver;
import fenrolix.com.taxilibrary.observer.impl.EventSubject;
import fenrolix.com.taxilibrary.utils.basic.BaiduMapUtils;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.MyUtil;
import fenrolix.com.taxilibrary.utils.basic.ParcelableUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;
import fenrolix.com.taxilibrary.view.BaseAdapter;
import fenrolix.com.taxilibrary.view.BaseHolder;
import fenrolix.com.taxilibrary.view.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity receives both map gesture callbacks and POI search callbacks itself. Only
 * onMapStatusChangeFinish and onGetPoiResult contain logic; the other overrides are empty.
 */
public class NearbyActivity extends BaseActivity implements BaiduMap.OnMapStatusChangeListener, OnGetPoiSearchResultListener {

    private static final String TAG = "NearbyActivity";
    /**
     * 地图
     */
    private MapView mMapView;

    /**
     * 百度地图对象
     */
    private BaiduMap mBaiduMap;

    /**
     * 位置查询和 搜索监听
     */
    private LocationClient mLocationClient;
    /**
     * Kept in a field so onDestroy can unregister this same listener instance from the location
     * client.
     */
    private MyLocationListener mMyLocationListener;
    /**
     * Kept in a field so onDestroy can remove this exact observer from EventSubject under the
     * location-change flag.
     */
    private EventObserver locationObserver;

    /**
     * Becomes true once the drawer has opened, whether the user opened it or the first search
     * result did, so onGetPoiResult animates it open only one time.
     */
    private boolean hasShowDrawer = false;
    private RecyclerView mRecyclerView;
    private FrameLayout itemCollectRoot;
    private CheckBox itemCollect;
    private RelativeLayout itemRl;
    private TextView nameTv;
    private TextView addressTv;
    private TextView distanceTv;
    private TextView navTv;
    /**
     * The adapter is built on poiInfoList itself, so new results must be written into that same
     * list object for notifyDataSetChanged to show them.
     */
    private NearbyAdapter mRecyclerViewAdapter;
    /**
     * Static, so it survives this activity and is shared with the static adapter. A new screen
     * compares map moves against the center searched by an earlier screen. It also serves as the
     * navigation origin while no fix exists.
     */
    private static MyLocation lastMapCenterLocation;
    private ImageView locIv;
    private RelativeLayout mapRootRl;
    private SlidingDrawer mSlidingDrawer;
    /**
     * Zoom level used by both moveToCenterlocation methods when animating the map.
     */
    private static final float mapZoom = 20;
    /**
     * Multiplier applied to the straight-line distance before it is shown, both in the item panel
     * and in the list rows.
     */
    public static final float distanceCoefficient = 1.5f;
    /**
     * Pixel heights computed once in onGlobalLayout: full map, map beside the list drawer, and map
     * beside the single-item drawer. All three stay 0 until the first layout pass.
     */
    private int mapHeight;
    private int zoomMapListHeight;
    private int zoomMapItemHeight;
    private InfoWindow mInfoWindow;
    /**
     * Static so the static NearbyAdapter can read it. init overwrites it from the intent each time
     * the screen starts.
     */
    private static NearbyEnum nearbyType = NearbyEnum.HOSP;
    /**
     * Increasing counter. Each selection gives the chosen marker a higher z-index than any earlier
     * one, so that marker draws on top.
     */
    private int mapIndex = 0;
    private List<PoiInfo> poiInfoList = new ArrayList<>();
    /**
     * Filled by onGetPoiResult for the current search and cleared before each redraw. Marker
     * clicks and list clicks use it to find a place's POI or marker.
     */
    private HashMap<Marker, PoiInfo> poiInfoMaps = new HashMap<>();
    private PoiSearch mPoiSearch;
    /**
     * The POI currently shown in the single-item panel. The panel's collect button reads and
     * writes its saved state.
     */
    private PoiInfo itemPoiInfo;
    /**
     * Minimum map-center move, in meters as returned by DistanceUtil, before
     * onMapStatusChangeFinish starts a new search.
     */
    private static final int pullDataDistance = 1000;

    @Override
    public int getContentViewId() {
        // The map SDK is initialized here, inside the callback that returns the layout holding the
        // MapView.
        SDKInitializer.initialize(getApplicationContext());
        return R.layout.activity_nearby;
    }



    /**
     * On Android 6 and later, the map is set up only when fine location, coarse location and
     * storage are all granted. Otherwise the permissions are requested with code 300 and the
     * result arrives in onRequestPermissionsResult. Older versions grant permissions at install
     * time and go straight to initMap.
     */
    protected void judgePermission() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            String[] permissions={Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if(ContextCompat.checkSelfPermission(this,permissions[0])== PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,permissions[1])==PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,permissions[2])==PackageManager.PERMISSION_GRANTED
            ){
                initMap();
            }else{
                ActivityCompat.requestPermissions(this,permissions,300);
            }
        }else{
            initMap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {    //权限请求结果
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 300:
            case 400:
                // Codes 300 and 400 take the same path, and only the first entry of the result
                // (fine location in judgePermission's request) decides. After a denial initMap
                // never runs, mBaiduMap stays null and moveToCenterlocation returns early.
                if (grantResults.length>0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show( "OK");
                    initMap();
                } else {
                    ToastUtils.show("Cancel");
                }
                break;
        }
    }



    @Override
    protected void init() {
        StatusBarCompat.compat(mContext, Color.BLACK);
        if(getIntent()!=null){
            // With no extra the value 1 is used. The type is resolved here, before initView,
            // because initView picks the title from nearbyType.
            int type = getIntent().getIntExtra("NearbyFlag",1);
            nearbyType = NearbyEnum.valueOf(type);
        }

        // Views must exist before judgePermission, since initMap can run at once and reads
        // mMapView.
        initView();
        judgePermission();
    }

    public void initView() {
        mMapView = findViewById(R.id.bmapView);
        itemCollect = findViewById(R.id.cb_nearby_item_collect);
        itemCollectRoot = findViewById(R.id.cb_nearby_item_collect_root);
        itemCollectRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check is the new state, the opposite of what the box shows now. The cache is
                // updated first and the box is set to match, so each tap flips both together.
                boolean check = !itemCollect.isChecked();
                if(check){
                    if(nearbyType == NearbyEnum.HOSP){
                        Cache.INSTANCE.addHospitalCollect(itemPoiInfo);
                    } else{
                        Cache.INSTANCE.addStoreCollect(itemPoiInfo);
                    }
                }else{
                    if(nearbyType == NearbyEnum.HOSP){
                        Cache.INSTANCE.deleteHospitalCollect(itemPoiInfo);
                    } else{
                        Cache.INSTANCE.deleteStoreCollect(itemPoiInfo);
                    }
                }
                itemCollect.setChecked(check);
            }
        });
        mapRootRl = findViewById(R.id.rl_nearby_maproot);
        locIv = findViewById(R.id.img_home_loc);
        locIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToCenterlocation();
            }
        });

        // Back in the header acts like onBackPressed: from the single-item panel it returns to the
        // list, otherwise it closes the screen.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemRl.getVisibility() == View.VISIBLE) {
                    showList();
                } else {
                    finish();
                }
            }
        });
        mRecyclerView = findViewById(R.id.recyclerview_nearby_content);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerViewAdapter = new NearbyAdapter(mContext, poiInfoList);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A list tap only raises the matching marker. POIs are matched with equals against
                // every entry, so each marker mapped to an equal POI gets a new, higher z-index.
                // No info window is opened.
                PoiInfo item = poiInfoList.get(position);
                Set<Map.Entry<Marker, PoiInfo>> entries = poiInfoMaps.entrySet();
                for (Map.Entry<Marker, PoiInfo> entry : entries) {
                    if(item.equals(entry.getValue())){
                        mapIndex++;
                        Marker key = entry.getKey();
                        key.setZIndex(mapIndex);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }, mRecyclerViewAdapter));
        nameTv = findViewById(R.id.tv_nearby_item_name);
        addressTv = findViewById(R.id.tv_nearby_item_address);
        distanceTv = findViewById(R.id.tv_nearby_item_distance);
        navTv = findViewById(R.id.tv_nearby_item_nav);
        itemRl = findViewById(R.id.rl_item_nearby);

        TextView titleTv = findViewById(R.id.tv_title);
        titleTv.setText(nearbyType == NearbyEnum.HOSP ? getResources().getString(R.string.nearby_hosp) : getResources().getString(R.string.nearby_store));
        mapRootRl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the heights are measured only once. For example,
                // a 1800 px root at density 3 gives mapHeight 1800 - 66 = 1734, list height 1734 -
                // 900 = 834 and item height 1734 - 240 = 1494. The root is then pinned to
                // mapHeight.
                mapRootRl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mapHeight = mapRootRl.getHeight() - MyUtil.dp2px(mContext, 22);
                zoomMapListHeight = mapHeight - MyUtil.dp2px(mContext, 300);
                zoomMapItemHeight = mapHeight - MyUtil.dp2px(mContext, 80);
                ViewGroup.LayoutParams layoutParams = mapRootRl.getLayoutParams();
                layoutParams.height = mapHeight;
                mapRootRl.setLayoutParams(layoutParams);
            }
        });
        mSlidingDrawer = findViewById(R.id.sd_nearby_list);
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // A value of 0 or below means the heights are not usable yet (for example, not
                // measured), so the map keeps its size. Otherwise the map shrinks to suit
                // whichever panel the drawer shows.
                if (zoomMapListHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = mapRootRl.getLayoutParams();
                    if (itemRl.getVisibility() == View.VISIBLE) {
                        layoutParams.height = zoomMapItemHeight;
                    } else {
                        layoutParams.height = zoomMapListHeight;
                    }
                    mapRootRl.setLayoutParams(layoutParams);
                }
                hasShowDrawer = true;
            }
        });
        mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // When the drawer closes the map goes back to the full measured height, under the
                // same measured-height guard as opening.
                if (zoomMapListHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = mapRootRl.getLayoutParams();
                    layoutParams.height = mapHeight;
                    mapRootRl.setLayoutParams(layoutParams);
                }
            }
        });
    }

    private void initMap() {
        MyLogUtil.e("初始化地图");
        //初始化Bdmap对象和位置客户端对象
        mBaiduMap = mMapView.getMap();
        // Normal map with the my-location layer on. Rotation and overlook gestures are off and the
        // compass and zoom buttons are shown.
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,false,null));
        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setOverlookingGesturesEnabled(false);
        uiSettings.setCompassEnabled(true);
        mMapView.showZoomControls(true);
        // After every map move, onMapStatusChangeFinish decides whether to search again.
        mBaiduMap.setOnMapStatusChangeListener(this);
        initLocationOption();
        // If an earlier fix is already stored app-wide, centering and searching start at once
        // instead of waiting for a new fix.
        if(MyApplication.myLocation != null){
            moveToCenterlocation();
            searchNearby(MyApplication.myLocation);
        }
        // Runs whenever a location change is published under this flag. MyLocationListener
        // publishes under the same flag when it stores the first fix.
        EventSubject.getInstance().registerObserver(locationObserver = new EventObserver() {
            @Override
            public void onChange(String flag, byte[] object) {
                moveToCenterlocation();
                searchNearby(MyApplication.myLocation);
            }
        }, "LBS_BAIDU_LOCATION_CHANGE");

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                itemPoiInfo = poiInfoMaps.get(marker);
                // Markers with no POI in poiInfoMaps are left to the map. For known markers the
                // marker is raised, the info window and item panel are shown, and false is still
                // returned.
                if(itemPoiInfo == null) return false;

                mapIndex++;
                marker.setZIndex(mapIndex);
                showMapInfoWindow(itemPoiInfo);
                return false;
            }
        });
    }

    /**
     * 百度地图定位请求
     */
    private void initLocationOption() {
        try {
            // Any exception is printed and swallowed, so mLocationClient can remain null.
            // onDestroy checks for that.
            mLocationClient = new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            //注册监听
            mLocationClient.registerLocationListener(mMyLocationListener = new MyLocationListener());
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
            option.setCoorType("gcj02");//可选，默认gcj02，设置返回的定位结果坐标系

            option.setScanSpan(0);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
            option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
            option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述
            option.setNeedDeviceDirect(false);//可选，设置是否需要设备方向结果
            option.setLocationNotify(false);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
            option.setIgnoreKillProcess(true);//可选，默认true，定位SDK内部是一个service，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
            option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
            option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
            option.SetIgnoreCacheException(true);//可选，默认false，设置是否收集CRASH信息，默认收集
            option.setIsNeedAltitude(false);//可选，默认false，设置定位时是否需要海拔信息，默认不需要，除基础定位版本都可用
            option.setOpenAutoNotifyMode();//打开自动回调模式
            option.setOpenAutoNotifyMode(3000,1,1);//打开自动回调模式
            mLocationClient.setLocOption(option);
            mLocationClient.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a smaller option set than initLocationOption: high accuracy, BD09LL coordinates, a
     * single scan, address results, and the location process left alive on stop.
     */
    private LocationClientOption getDefaultLocationOption(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType(BaiduMapUtils.COOR_BD09LL);//可选，默认gcj02，设置返回的定位结果坐标系
        option.setScanSpan(0);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setIgnoreKillProcess(true);//可选，默认true，定位SDK内部是一个service，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        return option;
    }
    /**
     * 显示点击item后的信息
     */
    protected void showMapInfoWindow(PoiInfo poiInfo) {
        final LatLng latLng = poiInfo.location;

        /* 自定义 InfoWindow 窗口
         * bitmap-显示图片
         * latLng-显示的位置
         * yOffset-Info 窗口的y轴偏移
         * onInfoWindowClickListener-监听
         */
        TextView view = new TextView(mContext);
        // The info bubble is a TextView built in code: up to three lines of bold 12sp text,
        // ellipsized, on the info background. fromView turns it into a bitmap, so later changes to
        // the view do not reach the map.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setBackgroundResource(R.drawable.near_ico_inf);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        view.setMaxLines(3);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(getResources().getColor(android.R.color.black));
        view.getPaint().setFakeBoldText(true);
        view.setText(TextUtils.isEmpty(poiInfo.name)?"":poiInfo.name);
        BitmapDescriptor bdA = BitmapDescriptorFactory
                .fromView(view);
        // The negative y offset places the window 30 pixels away from the POI point on screen.
        // With a null listener, taps on the window are not handled.
        mInfoWindow = new InfoWindow(bdA, latLng, -30, null);
        mBaiduMap.showInfoWindow(mInfoWindow);

        // showItem reads itemPoiInfo for the collect state, so the caller must set itemPoiInfo
        // before calling this method. The marker click does so.
        showItem();
        nameTv.setText(poiInfo.name);
        addressTv.setText(TextUtils.isEmpty(poiInfo.address) ? "" : poiInfo.address);
        if(MyApplication.myLocation == null) {
            distanceTv.setText("未知");
        }else{
            // Meters times 1.5, floored to tenths of a kilometer. Example: 1234 m gives 1851, 1851
            // / 100 = 18.51, cast to 18, shown as 1.8. A negative value becomes 0.1, which shows
            // as 0.0.
            double v = DistanceUtil.getDistance(poiInfo.location, new LatLng(MyApplication.myLocation.getLat(), MyApplication.myLocation.getLon())) * distanceCoefficient;
            if(v<0){
                v = 0.1;
            }
            distanceTv.setText(""+(int)(v / 100) / 10.0);
        }
        navTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target keeps the POI name as its building. The origin is the current fix, or
                // the last searched map center when no fix exists yet; that center can also be
                // null.
                MyLocation target = null;
                if(poiInfo != null && poiInfo.location != null){
                    target = new MyLocation.Builder(poiInfo.location.longitude,poiInfo.location.latitude,MyLocation.TYPE_BD09).building(poiInfo.name).build();
                }
                if(MyApplication.myLocation != null) {
                    JumpThirdAppUtil.checkNavMapdialog(mContext, MyApplication.myLocation,target);
                }else{ //还未 获取到当前定位
                    JumpThirdAppUtil.checkNavMapdialog(mContext, lastMapCenterLocation,target);
                }
            }
        });
    }

    /**
     * 显示附近搜索的列表
     */
    private void showList() {
        // Switches the drawer to the list: 322dp high, opened if closed, and the map set to its
        // list height.
        mRecyclerView.setVisibility(View.VISIBLE);
        itemRl.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = mSlidingDrawer.getLayoutParams();
        layoutParams.height = MyUtil.dp2px(mContext, 322);
        mSlidingDrawer.setLayoutParams(layoutParams);
        if (!mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateOpen();
        }
        ViewGroup.LayoutParams mapLayoutParams = mapRootRl.getLayoutParams();
        mapLayoutParams.height = zoomMapListHeight;
        mapRootRl.setLayoutParams(mapLayoutParams);
    }

    /**
     * Switches the drawer to the single-item panel: 102dp high, opened if closed, and the map set
     * to its item height.
     */
    private void showItem() {
        mRecyclerView.setVisibility(View.GONE);
        itemRl.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = mSlidingDrawer.getLayoutParams();
        layoutParams.height = MyUtil.dp2px(mContext, 102);
        mSlidingDrawer.setLayoutParams(layoutParams);
        // The collect box shows whether itemPoiInfo is saved in the cache list for the current
        // type, hospital or store.
        itemCollect.setChecked(nearbyType == NearbyEnum.HOSP ? Cache.INSTANCE.hospitalIsCollected(itemPoiInfo) : Cache.INSTANCE.storeCollected(itemPoiInfo));
        if (!mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateOpen();
        }
        ViewGroup.LayoutParams mapLayoutParams = mapRootRl.getLayoutParams();
        mapLayoutParams.height = zoomMapItemHeight;
        mapRootRl.setLayoutParams(mapLayoutParams);
    }
    /**
     * One PoiSearch serves every call and is destroyed with the screen. Results go to
     * onGetPoiResult: up to 30 POIs on page 0 within 3000 m, nearest first, with the keyword taken
     * from the current type. A null target does nothing.
     */
    private void searchNearby(MyLocation target) {
        if(target == null) return;
        // The search object is created on the first non-null target, and the result listener is
        // attached only at that point.
        if(mPoiSearch == null) {
            mPoiSearch = PoiSearch.newInstance();
            mPoiSearch.setOnGetPoiSearchResultListener(this);
        }

        PoiNearbySearchOption option = new PoiNearbySearchOption()
                .location(new LatLng(target.getLat(), target.getLon()))
                .radius(3000)
                .pageCapacity(30)
                .pageNum(0)
                .keyword(nearbyType.getName())
                .sortType(PoiSortType.distance_from_near_to_far);
        mPoiSearch.searchNearby(option);
    }

    /**
     * 将地图定位到当前定位处
     */
    private void moveToCenterlocation() {
        // Does nothing before the first fix or before initMap has run, for example while
        // permission is denied.
        if(MyApplication.myLocation==null||mBaiduMap==null){
            return;
        }
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(new LatLng(MyApplication.myLocation.getLat(),MyApplication.myLocation.getLon()),mapZoom);
        mBaiduMap.animateMapStatus(mapStatusUpdate);
    }

    /**
     * Same as the method above, but for a given target. baiduLocation() is called on the target
     * before its coordinates are read.
     */
    private void moveToCenterlocation(MyLocation target) {
        if(target == null || mBaiduMap == null) {
            return;
        }
        target.baiduLocation();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(new LatLng(target.getLat(),target.getLon()), mapZoom);
        mBaiduMap.animateMapStatus(mapStatusUpdate);
    }


    @Override
    public void onDestroy() {
        // The map's location layer is turned off first. Then the location client, the event
        // observer and the search are released, and the MapView is destroyed and dropped.
        super.onDestroy();
        if(mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }
        // The location client, the location observer and the search end with the screen.
        if(mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mMyLocationListener);
            mLocationClient.stop();
        }
        EventSubject.getInstance().removeObserver(locationObserver, "LBS_BAIDU_LOCATION_CHANGE");
        if(mPoiSearch != null) {
            mPoiSearch.destroy();
        }
        mMapView.onDestroy();
        mMapView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the MapView resumes along with the activity.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the MapView pauses along with the activity.
        mMapView.onPause();
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            MyLogUtil.e("定位回调    onReceiveLocation");
            if (location == null) {
                return;
            }

            String province = location.getProvince();
            String city = location.getCity();
            // The fix is rebuilt as a MyLocation tagged BD09, with city code, administrative
            // parts, street details, address line and building name.
            MyLocation.Builder builder = new MyLocation.Builder(location.getLongitude(),location.getLatitude(),MyLocation.TYPE_BD09);
            builder.citycode(location.getCityCode());
            builder.province(province);
            builder.city(city);
            builder.district(location.getDistrict());
            builder.street(location.getStreet());
            builder.streetNumber(location.getStreetNumber());
            builder.road(location.getAddress().address);
            builder.building(location.getBuildingName());
            MyLocation myLocation = builder.build();
            // If either city or province is missing, both are blanked, so no half-filled pair is
            // logged or stored in DeviceInfo below.
            if(TextUtils.isEmpty(city) || TextUtils.isEmpty(province)){
                province = "";
                city = "";
            }
            // DeviceInfo keeps the first non-empty province and city. Later fixes fill these only
            // while they are still empty.
            if(TextUtils.isEmpty(DeviceInfo.province)) {
                DeviceInfo.province = province;
            }
            if(TextUtils.isEmpty(DeviceInfo.city)) {
                DeviceInfo.city = city;
            }
            // Only the first fix is stored app-wide and published under the location-change flag.
            // Later fixes do not replace MyApplication.myLocation.
            if(MyApplication.myLocation==null){
                MyApplication.myLocation = myLocation;
                Notify.getInstance().notifyChange("LBS_BAIDU_LOCATION_CHANGE", ParcelableUtil.marshall(myLocation));
            }
            // The map recenters on the stored app-wide location. A search runs at once around this
            // fix, and again on a background thread 500 ms later around the stored location. Each
            // result replaces the last in onGetPoiResult.
            moveToCenterlocation();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        searchNearby(MyApplication.myLocation);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            searchNearby(myLocation);

            // The latest fix is saved to preferences as JSON under MYLOCATION.
            PreferencesUtils.putString("MYLOCATION",JSON.toJSONString(myLocation));
            // The rest of the method only builds a diagnostic log text from the fix.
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
            sb.append(province);
            sb.append("\ncity : ");
            sb.append(city);
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            // Extra fields depend on the fix type: GPS adds speed, satellites, altitude, direction
            // and address. Network adds address and operator. The offline and error types add only
            // a description.
            if (location.getLocType() == BDLocation.TypeGpsLocation){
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
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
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
            sb.append(location.getLocationDescribe());//位置语义化信息
            // The POI list exists because initLocationOption asks for it. Each entry is logged
            // with id, name and rank.
            List<Poi> list = location.getPoiList();// POI数据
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

    @Override
    public void onBackPressed() {
        // While the single-item panel is visible, back returns to the list instead of leaving the
        // screen.
        if (itemRl.getVisibility() == View.VISIBLE) {
            showList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getTitleStringId() {
        // The visible title text is set in initView from nearbyType, whatever this method returns.
        return R.string.nearby_hosp;
    }

    @Override
    protected boolean lightTheme() {
        return true;
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    /**
     * 地图状态改变结束后回调，中心点移动足够远时重新搜索附近
     * @param mapStatus           单击、双击或操作地图之后的状态
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // The first call stores the app-wide location as the center and searches around it; the
        // search is skipped when that is null. After that, a move under 1000 m returns early.
        // Example: a center 1500 m away becomes the new stored center and is searched. A 600 m
        // move changes nothing.
        if(mapStatus == null) return;
        LatLng target = mapStatus.target;
        if(lastMapCenterLocation != null) {
            double v = DistanceUtil.getDistance(target, new LatLng(lastMapCenterLocation.getLat(), lastMapCenterLocation.getLon()));
            if(v<pullDataDistance){
                return;
            }
            lastMapCenterLocation = new MyLocation.Builder(target.longitude,target.latitude,MyLocation.TYPE_BD09).build();
        }else{
            lastMapCenterLocation = MyApplication.myLocation;
        }
        searchNearby(lastMapCenterLocation);
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // Markers and overlays are cleared before the result is checked, unless the screen is
        // going away. A null or empty result therefore leaves the map bare while the list keeps
        // its previous rows.
        if(mBaiduMap != null && !isDestroyed() && !isFinishing()) {
            mBaiduMap.clear();
        }
        if (poiResult == null) {
            return;
        }
        List<PoiInfo> allPoi = poiResult.getAllPoi();
        // Duplicates are removed in place on the SDK's list before the emptiness check. The first
        // POI with each address always remains, so a non-empty result stays non-empty.
        filterRepeatAddress(allPoi);
        if(allPoi == null || allPoi.size() == 0){
            return;
        }
        // The shared list is refilled in place so that the adapter, which holds the same object,
        // sees the new rows.
        if(poiInfoList != null){
            poiInfoList.clear();
            poiInfoList.addAll(allPoi);
        }else{
            poiInfoList = allPoi;
        }
        showList();
        mRecyclerViewAdapter.notifyDataSetChanged();
        // Only the first result opens the drawer here. After that, showList opens it whenever it
        // is closed.
        if(!hasShowDrawer){
            mSlidingDrawer.animateOpen();
            hasShowDrawer = true;
        }
        // One marker per POI, using the type's icon and centered on the point. Each marker is
        // stored against its POI for click lookups, with a title built by getShifterString.
        poiInfoMaps.clear();
        for (PoiInfo pi:allPoi) {
            String name = pi.name;
            name = getShifterString(name);
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromResource(nearbyType.getResourceId());


            final MarkerOptions option = new MarkerOptions()
                    .position(pi.location)
                    .icon(bitmap).draggable(false);
            option.anchor(0.5f,0.5f);
            //在地图上添加Marker，并显示
            Marker marker = (Marker)mBaiduMap.addOverlay(option);
            marker.setTitle(name);
            poiInfoMaps.put(marker,pi);
        }
    }

    /**
     * The name is cut to 15 characters, then split into lines of 5 with CRLF. Example: 17
     * characters become 5 + 5 + 5 on three lines. A 7-character name becomes 5 + 2. Up to 5
     * characters stay unchanged, and null becomes empty.
     */
    private String getShifterString(String name) {
        if(TextUtils.isEmpty(name)) name = "";
        if(name.length()>15) name = name.substring(0, 15);
        if(name.length()>5&& name.length()<=10) name = name.substring(0, 5)+"\r\n"+ name.substring(5);
        else if(name.length()>10) name = name.substring(0, 5)+"\r\n"+ name.substring(5,10)+"\r\n"+name.substring(10);
        return name;
    }

    /**
     * Keeps the first POI for each non-empty address and removes later ones through the iterator.
     * POIs with empty addresses are never removed. The list passed in is changed directly.
     */
    private void filterRepeatAddress(List<PoiInfo> allPoi) {
        if (allPoi == null) return;
        Set<String> addresses = new HashSet<>();
        for (Iterator<PoiInfo> it = allPoi.iterator(); it.hasNext(); ) {
            PoiInfo pi = it.next();
            if (!TextUtils.isEmpty(pi.address) && !addresses.add(pi.address)) it.remove();
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }

    @Override
    public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    /**
     * Static nested class, so it reads the activity's static nearbyType and lastMapCenterLocation
     * but has no access to instance state.
     */
    private static class NearbyAdapter extends BaseAdapter<PoiInfo, NearbyAdapter.ViewHolder> {
        private List<PoiInfo> mPoiInfo;
        private Context mContext;
        private boolean baiduInstall;
        private boolean gaodeInstall;

        /**
         * A null list is replaced by a new empty one. Otherwise the adapter keeps the caller's
         * list object, which is the activity's poiInfoList.
         */
        public NearbyAdapter(Context context, List poiInfo) {
            super(context, poiInfo);
            mContext = context;
            if(poiInfo==null){
                mPoiInfo = new ArrayList<>();
            }else {
                mPoiInfo = poiInfo;
            }
        }

        @Override
        public ViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_nearby_poi, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void bindCustomViewHolder(final ViewHolder holder, int position) {
            // The row shows the POI name, address, saved state and distance, using the same 1.5
            // multiplier and tenths-of-a-kilometer format as the item panel.
            final PoiInfo bean = getValueAt(position);
            holder.nameTv.setText(bean.name);
            holder.collect.setChecked(nearbyType == NearbyEnum.HOSP ? Cache.INSTANCE.hospitalIsCollected(bean) : Cache.INSTANCE.storeCollected(bean));
            // Listeners are set again on every bind, so a recycled holder always acts on the POI
            // it currently shows. Toggling works as in the item panel: the cache is updated first
            // and the box is set to match.
            holder.collectRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean check = !holder.collect.isChecked();
                    if(check){
                        if(nearbyType == NearbyEnum.HOSP){
                            Cache.INSTANCE.addHospitalCollect(bean);
                        } else{
                            Cache.INSTANCE.addStoreCollect(bean);
                        }
                    }else{
                        if(nearbyType == NearbyEnum.HOSP){
                            Cache.INSTANCE.deleteHospitalCollect(bean);
                        } else{
                            Cache.INSTANCE.deleteStoreCollect(bean);
                        }
                    }
                    holder.collect.setChecked(check);

                }
            });
            holder.addressTv.setText(TextUtils.isEmpty(bean.address) ? "" : bean.address);
            if(MyApplication.myLocation == null) {
                holder.distanceTv.setText("未知");
            }else{
                double v = DistanceUtil.getDistance(bean.location, new LatLng(MyApplication.myLocation.getLat(), MyApplication.myLocation.getLon())) * distanceCoefficient;
                if(v<0){
                    v = 0.1;
                }
                holder.distanceTv.setText(""+(int)(v / 100) / 10.0);
            }
            holder.navTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same navigation rule as the item panel: current fix first, otherwise the
                    // last searched map center.
                    MyLocation target = null;
                    if(bean != null && bean.location != null){
                        target = new MyLocation.Builder(bean.location.longitude,bean.location.latitude,MyLocation.TYPE_BD09).building(bean.name).build();
                    }
                    if(MyApplication.myLocation != null) {
                        JumpThirdAppUtil.checkNavMapdialog(mContext,MyApplication.myLocation,target);
                    }else{ //还未 获取到当前定位
                        JumpThirdAppUtil.checkNavMapdialog(mContext,lastMapCenterLocation,target);
                    }
                }
            });
        }

        @Override
        public int getCustomViewType(int position) {
            // All rows use one layout, so every position reports type 0.
            return 0;
        }


        @Override
        public int getItemCount() {
            // Counts the shared list, so its size follows whatever onGetPoiResult wrote.
            return mPoiInfo == null?0:mPoiInfo.size();
        }


        public PoiInfo getValueAt(int position) {
            // Reads the shared list directly. A position outside the list throws rather than
            // returning null.
            return mPoiInfo == null?null:mPoiInfo.get(position);
        }

        /**
         * Looks up each row's views once, so binding only sets text, state and listeners.
         */
        public class ViewHolder extends BaseHolder {
            public final View mView;
            public final TextView nameTv;
            public final CheckBox collect;
            public final TextView addressTv;
            public final TextView distanceTv;
            public final TextView navTv;
            public final FrameLayout collectRoot;


            public ViewHolder(View view) {
                super(view);
                mView = view;
                nameTv = view.findViewById(R.id.tv_nearby_poi_item_name);
                collect = view.findViewById(R.id.cb_nearby_poi_item_collect);
                addressTv = view.findViewById(R.id.tv_nearby_poi_item_address);
                distanceTv = view.findViewById(R.id.tv_nearby_poi_item_distance);
                navTv = view.findViewById(R.id.tv_nearby_poi_item_nav);
                collectRoot = view.findViewById(R.id.cb_nearby_poi_item_collect_root);

            }

        }
    }


}
