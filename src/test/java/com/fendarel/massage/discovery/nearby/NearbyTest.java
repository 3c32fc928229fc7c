/*
 * Tests NearbyActivity on its Baidu map. Each test clears the static location state, opens the
 * screen with a NearbyFlag and lets looper work and the delayed search finish in settle. It then
 * reads the results from the map's overlays, each of which is a Marker. The tests cover marker
 * filtering and order, the item panel, collecting, navigation intents that depend on installed map
 * apps and the distance needed for a new search. They also cover a closed screen ignoring location
 * events and how MyApplication publishes, saves and restores its fix.
 */
package com.fendarel.massage.discovery.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenrolix.com.taxilibrary.Cache;
import fenrolix.com.taxilibrary.bean.MyLocation;
import fenrolix.com.taxilibrary.observer.impl.EventObserver;
import fenrolix.com.taxilibrary.observer.impl.EventSubject;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;

/**
 * Nearby hospitals and stores around the position in stubs/baidu (22.5431, 114.0579), and the
 * application's own location fix.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    private ActivityController<NearbyActivity> controller;
    private NearbyActivity activity;
    private BaiduMap map;

    @Before
    public void reset() throws Exception {
        // The override property, the application's fix and the screen's static
        // lastMapCenterLocation are cleared. Without this, a previous test's position would carry
        // over.
        System.clearProperty("baidu.location");
        MyApplication.myLocation = null;
        Field f = NearbyActivity.class.getDeclaredField("lastMapCenterLocation");
        f.setAccessible(true);
        f.set(null, null);
        // The location and storage permissions are granted up front, so the screen can locate and
        // search without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the screen for the flag and lets the fix, the delayed search and their answers arrive. */
    private void open(int flag) throws InterruptedException {
        controller = Robolectric.buildActivity(NearbyActivity.class, new Intent().putExtra("NearbyFlag", flag)).setup();
        activity = controller.get();
        map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
        settle();
    }

    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The 700 ms sleep covers the delayed search. The second idle then runs the answers it
        // posted.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> markerNames() {
        List<String> names = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            // Marker titles contain \r\n line breaks, which are removed so the titles compare with
            // plain names.
            names.add(((Marker) o).getTitle().replace("\r\n", ""));
        }
        return names;
    }

    private Marker marker(String name) {
        for (Overlay o : map.getOverlays()) {
            if (((Marker) o).getTitle().replace("\r\n", "").equals(name)) return (Marker) o;
        }
        // A missing title fails with the title as the message.
        throw new AssertionError(name);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void searchesKeywordWithinRadiusNearestFirstWithoutRepeatedAddress() throws Exception {
        open(1);
        assertEquals(22.5431, MyApplication.myLocation.getLat(), 1e-9);
        assertEquals("深圳市", MyApplication.myLocation.getCity()); // the screen's option asks for the address
        // 福田区人民医院急诊部 repeats an address, 北大深圳医院 is 3.9 km off, stores do not match.
        assertEquals(Arrays.asList("福田区人民医院", "华强北社区健康服务中心", "深圳市第二人民医院", "深圳市儿童医院"), markerNames());
        // The list under the map has one row for each of the four markers.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recyclerview_nearby_content)).getAdapter().getItemCount());
        open(2);
        // Flag 2 searches for stores and returns three markers.
        assertEquals(Arrays.asList("海王星辰药店(会展店)", "一心堂药店", "大参林大药房"), markerNames());
    }

    @Test
    public void markerTapShowsItemWithDistanceAndBackReturnsToList() throws Exception {
        open(1);
        Marker m = marker("深圳市第二人民医院");
        map.clickMarker(m);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_item_nearby).getVisibility());
        assertEquals("深圳市第二人民医院", text(R.id.tv_nearby_item_name));
        // 1271 m straight line times 1.5, in km truncated to one decimal.
        assertEquals("1.9", text(R.id.tv_nearby_item_distance));
        // The tapped marker is raised above the others, and the info window sits at its position.
        assertTrue(m.getZIndex() > 0);
        assertEquals(m.getPosition(), map.getInfoWindow().getPosition());
        // Back first closes the item panel; the activity keeps running.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_item_nearby).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void collectTogglesTheListOfTheShownKind() throws Exception {
        open(2);
        Marker m = marker("一心堂药店");
        map.clickMarker(m);
        PoiInfo shown = new PoiInfo();
        shown.name = "一心堂药店";
        shown.location = m.getPosition();
        View collect = activity.findViewById(R.id.cb_nearby_item_collect_root);
        collect.performClick();
        // On the store screen, collecting goes into the store list only, and a second click
        // removes the entry again.
        assertTrue(Cache.INSTANCE.storeCollected(shown));
        assertFalse(Cache.INSTANCE.hospitalIsCollected(shown));
        collect.performClick();
        assertFalse(Cache.INSTANCE.storeCollected(shown));
    }

    @Test
    public void navigationDependsOnInstalledMapApps() throws Exception {
        open(1);
        map.clickMarker(marker("深圳市儿童医院"));
        View nav = activity.findViewById(R.id.tv_nearby_item_nav);
        Application app = RuntimeEnvironment.getApplication();
        nav.performClick();
        // With no map app installed, the navigate button starts nothing and opens no chooser.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        install("com.baidu.BaiduMap");
        nav.performClick();
        // With one map app, the navigation intent goes straight to that package.
        assertEquals("com.baidu.BaiduMap", shadowOf(activity).getNextStartedActivity().getPackage());

        install("com.autonavi.minimap");
        double lat = MyApplication.myLocation.getLat();
        nav.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With two apps, a choice dialog appears, and item 0 is the Gaode app.
        shadowOf(dialog).clickOnItem(0);
        Intent gaode = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        // The app gets GCJ02 coordinates; the fix itself goes back to BD09.
        double slat = Double.parseDouble(Uri.parse(gaode.getDataString()).getQueryParameter("slat"));
        assertEquals(lat - 0.006, slat, 0.001);
        assertEquals(lat, MyApplication.myLocation.getLat(), 1e-5);
    }

    @Test
    public void mapMoveSearchesAgainOnlyBeyondOneKilometre() throws Exception {
        open(1);
        Overlay first = map.getOverlays().get(0);
        // 0.0081 degrees of latitude is about 0.9 km. The markers stay the same objects, so no new
        // search ran.
        map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(22.5431 + 0.0081, 114.0579), 20));
        settle();
        assertSame(first, map.getOverlays().get(0));
        // 0.0099 degrees is about 1.1 km, which passes the 1 km threshold. The markers are
        // replaced by a new search from the moved centre.
        map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(22.5431 + 0.0099, 114.0579), 20));
        settle();
        assertNotSame(first, map.getOverlays().get(0));
        assertEquals("深圳市儿童医院", markerNames().get(2));
    }

    @Test
    public void closedScreenGetsNoFixAndNoLocationChange() throws Exception {
        // The screen is destroyed right after create, and the fix that arrives afterwards must not
        // set the application's location.
        Robolectric.buildActivity(NearbyActivity.class, new Intent().putExtra("NearbyFlag", 1)).create().destroy();
        settle();
        assertNull(MyApplication.myLocation);

        open(1);
        double lat = map.getMapStatus().target.latitude;
        controller.pause().stop().destroy();
        MyApplication.myLocation = new MyLocation.Builder(114.1, 22.6, MyLocation.TYPE_BD09).build();
        // The location-change event is published after the screen is destroyed. It must not move
        // the destroyed screen's map.
        EventSubject.getInstance().notifyObservers("LBS_BAIDU_LOCATION_CHANGE", null);
        settle();
        assertEquals(lat, map.getMapStatus().target.latitude, 1e-9); // the closed screen's map stays put
    }

    @Test
    public void applicationPublishesFirstFixOnceAndRestoresSavedFix() throws Exception {
        // Counts each location-change event published to the registered observer.
        final int[] published = {0};
        EventSubject.getInstance().registerObserver(new EventObserver() {
            @Override
            public void onChange(String flag, byte[] object) {
                published[0]++;
            }
        }, "LBS_BAIDU_LOCATION_CHANGE");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.startLocation();
        shadowOf(Looper.getMainLooper()).idle();
        MyLocation first = MyApplication.myLocation;
        assertEquals(114.0579, first.getLon(), 1e-9);
        app.stopLocation();
        System.setProperty("baidu.location", "22.6,114.1");
        app.startLocation();
        shadowOf(Looper.getMainLooper()).idle();
        // After a restart with the property set to 22.6,114.1, the in-memory fix stays the first
        // object. Only one event is published, yet the new position is saved under MYLOCATION.
        assertSame(first, MyApplication.myLocation);
        assertEquals(1, published[0]);
        assertTrue(PreferencesUtils.getString("MYLOCATION").contains("22.6"));

        MyApplication.myLocation = null;
        app.onCreate();
        // onCreate restores the saved fix into myLocation.
        assertEquals(22.6, MyApplication.myLocation.getLat(), 1e-9);
        MyApplication.myLocation = null;
        PreferencesUtils.putString("MYLOCATION", "{\"lat\":-1,\"lon\":114.1,\"type\":2}");
        app.onCreate();
        // A saved fix with lat -1 is not restored, and myLocation stays null.
        assertNull(MyApplication.myLocation);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        // The package is registered in the shadow package manager, so the navigation code sees the
        // map app as installed.
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
