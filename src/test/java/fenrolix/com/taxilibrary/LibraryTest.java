/*
 * Checks that Cache keeps hospital and news collections per DeviceInfo.uid and that CollectCache
 * keys them by DeviceInfo.phone. It also checks that an access-host response updates both hosts,
 * notifies observers and saves the JSON, and that BaseApplication's receivers turn connectivity
 * and repeat broadcasts into event flags. One recorder observer appends every flag it hears to the
 * flags list, and the tests compare that list in order. The tests set the static DeviceInfo fields
 * directly to choose whose collection is read.
 */
package fenrolix.com.taxilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenrolix.com.taxilibrary.bean.AccessTaxiHostBean;
import fenrolix.com.taxilibrary.bean.HealthInfoListBean;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.observer.impl.EventObserver;
import fenrolix.com.taxilibrary.observer.impl.EventSubject;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;

/** Collections per user (Cache, CollectCache), the access host, and BaseApplication's broadcast relays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LibraryTest {
    /**
     * JUnit 4 makes a new test instance per test method, so this list starts empty in each test;
     * the equality assertions depend on the order of its entries.
     */
    private final List<String> flags = new ArrayList<>();
    /**
     * Keeps only the flag and ignores the byte payload, so the tests check which events fired and
     * in what order, not what they carried.
     */
    private final EventObserver recorder = new EventObserver() {
        @Override
        public void onChange(String flag, byte[] object) {
            flags.add(flag);
        }
    };

    /**
     * Builds a place whose name and address come from its uid. For example, poi("h1", 39.9) gives
     * name "place h1" and address "street h1" at (39.9, 116.4).
     */
    private static PoiInfo poi(String uid, double lat) {
        PoiInfo p = new PoiInfo();
        p.uid = uid;
        p.name = "place " + uid;
        p.address = "street " + uid;
        p.location = new LatLng(lat, 116.4);
        return p;
    }

    @Test
    public void cacheCollectsPerUidAndSwitchesOnlyStoredPlaces() {
        PoiInfo a = poi("h1", 39.9);
        // The uid picks whose collection Cache reads and writes for every call below until it is
        // changed.
        DeviceInfo.uid = "u1";
        Cache.INSTANCE.addHospitalCollect(a);
        assertTrue(Cache.INSTANCE.hospitalIsCollected(a));
        // A place with another uid and position is not reported as collected.
        assertFalse(Cache.INSTANCE.hospitalIsCollected(poi("h2", 30.1)));
        // Store collections are kept apart from hospital collections, so a collected hospital is
        // not a collected store.
        assertFalse(Cache.INSTANCE.storeCollected(a));
        // Clears the collect mark but leaves the entry in the list, which is why index 0 still
        // exists two lines down.
        Cache.INSTANCE.hospitalCollectSwitch(a, false);
        Cache.INSTANCE.addHospitalCollect(a);
        // the stored entry is kept over the added one
        assertFalse(Cache.INSTANCE.getHospitalCollectList().get(0).isCollect());

        // Under another uid the first user's entry is invisible.
        DeviceInfo.uid = "u2";
        assertFalse(Cache.INSTANCE.hospitalIsCollected(a));
        // The switch only acts on places already stored for this uid; here u2 has none, so nothing
        // is added.
        Cache.INSTANCE.collectHospital(a);
        assertTrue(Cache.INSTANCE.getHospitalCollectList().isEmpty());

        DeviceInfo.uid = "u1";
        // Back under u1, the entry is still there after the uid switch and can be deleted.
        Cache.INSTANCE.deleteHospitalCollect(a);
        assertFalse(Cache.INSTANCE.hospitalIsCollected(a));

        HealthInfoListBean news = new HealthInfoListBean();
        news.setId("n1");
        Cache.INSTANCE.addNewsCollect(news);
        // This is a separate bean with the same id, so matching goes by id and not by object
        // identity.
        HealthInfoListBean same = new HealthInfoListBean();
        same.setId("n1");
        assertTrue(Cache.INSTANCE.newsCollected(same));
        Cache.INSTANCE.deleteNewsCollect(same);
        assertFalse(Cache.INSTANCE.newsCollected(news));
    }

    @Test
    public void collectCacheKeysByPhoneAndReplacesOnAdd() {
        PoiInfo a = poi("h3", 31.2);
        // CollectCache is keyed by phone; the uid is set too, to show it does not decide the list.
        DeviceInfo.phone = "13800000001";
        DeviceInfo.uid = "u9";
        CollectCache.INSTANCE.addHospitalCollect(a);
        CollectCache.INSTANCE.hospitalCollectSwitch(a, false);
        // Unlike Cache, a re-add replaces the stored entry, so the list holds one entry with its
        // collect mark set again.
        CollectCache.INSTANCE.addHospitalCollect(a);
        assertEquals(1, CollectCache.INSTANCE.getHospitalCollectList().size());
        assertTrue(CollectCache.INSTANCE.getHospitalCollectList().get(0).isCollect());
        // The two caches share no storage, so Cache shows nothing for u9.
        assertTrue(Cache.INSTANCE.getHospitalCollectList().isEmpty());
        DeviceInfo.phone = "13800000002";
        // Another phone number sees an empty list.
        assertTrue(CollectCache.INSTANCE.getHospitalCollectList().isEmpty());
    }

    @Test
    public void hostResponseSwitchesHostsNotifiesAndSaves() {
        // Registered before the response so the notification it triggers is recorded.
        EventSubject.getInstance().registerObserver(recorder, "SYSTEM_UPDATE_HOST");
        // The false argument also shows up in the preferences key checked below
        // ("ACCESS_HOSTfalse").
        AccessLayerHost host = AccessLayerHost.getInstance(false);
        AccessTaxiHostBean bean = JSON.parseObject("{\"accessServer\":{\"url\":\"127.0.0.1:9\"}}", AccessTaxiHostBean.class);
        // Code 1 is the success code the network tests also expect.
        host.onResponse(bean, new ResponseCommonParamsBean(1, null));
        assertEquals("127.0.0.1:9", host.getHttpHost());
        // The one accessServer url is used for both the HTTP and the HTTPS host.
        assertEquals("127.0.0.1:9", host.getHttpsHost());
        assertTrue(host.isGetHost());
        // Exactly one update event is expected.
        assertEquals(Arrays.asList("SYSTEM_UPDATE_HOST"), flags);
        // The host JSON is saved under "ACCESS_HOST" followed by the boolean passed to
        // getInstance.
        JSONObject saved = JSON.parseObject(PreferencesUtils.getString("ACCESS_HOSTfalse"));
        assertEquals("127.0.0.1:9", saved.getJSONObject("accessServer").getString("url"));
        // A positive save time is added next to the received fields.
        assertTrue(saved.getLongValue("lastSaveTime") > 0);
    }

    @Test
    public void applicationRelaysNetworkChangesAndRepeatTicks() {
        // Under @Config this is the BaseApplication that Robolectric created.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        for (String f : new String[]{"SYSTEM_NETWORK_ERROR", "SYSTEM_NETWORK_OK", "SYSTEM_REPEAT_TIME"}) {
            EventSubject.getInstance().registerObserver(recorder, f);
        }
        app.registerNetworkReceiver();
        app.registerRepeatReceiver();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two offline broadcasts in a row, yet the expected list has one SYSTEM_NETWORK_ERROR, so
        // a repeated state is reported once.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before the state changes.
        shadowOf(Looper.getMainLooper()).idle();
        // Going to a connected Wi-Fi network should produce SYSTEM_NETWORK_OK.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent("action_repeat_time"));
        shadowOf(Looper.getMainLooper()).idle();
        // Expected order: error, ok, repeat tick.
        assertEquals(Arrays.asList("SYSTEM_NETWORK_ERROR", "SYSTEM_NETWORK_OK", "SYSTEM_REPEAT_TIME"), flags);
        app.unRegisterNetworkReceiver();
        // getInstance returns the running application, and its queue exists once the app is up.
        assertSame(app, BaseApplication.getInstance());
        assertNotNull(BaseApplication.getInstance().getQueue());
    }
}
