/*
 * Runs HttpService calls against a local BackendServer. Before each test the server is started
 * with port 0, AccessLayerHost is pointed at the port it reports, and the stored token is cleared.
 * The server is stopped after each test. Answers are delivered through the main looper, so
 * Rec.await and the inline loop in the first test sleep and idle that looper until an answer
 * arrives or about four seconds pass. The tests cover typed and raw callback data, server error
 * codes, an unreachable server, token checks and the red-packet rules.
 */
package fenrolix.com.taxilibrary.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.BaseApplication;
import fenrolix.com.taxilibrary.bean.AppUpdate;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.AppErrorEnums;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;
import server.BackendServer;

/** HttpService against the backend stand-in, and the stand-in's red-packet rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class NetworkTest {
    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
    private BackendServer server;

    /** A raw callback that records what arrived. */
    static class Rec extends NetworkCallback {
        Object data;
        ResponseCommonParamsBean bean;
        String net;

        @Override
        public void onResponse(Object d, ResponseCommonParamsBean b) {
            // Success also sets bean, so await stops on success as well as on errors.
            data = d;
            bean = b;
        }

        @Override
        public void onErrorResponse(ResponseCommonParamsBean b) {
            // Errors leave data as it was, so data stays null when only an error arrived.
            bean = b;
        }

        @Override
        public void onErrorNetwork(String msg) {
            net = msg;
        }

        /**
         * Polls up to 400 times, 10 ms apart, which is about 4 s. It stops once either callback
         * has recorded something and fails with "no answer" if neither did.
         */
        Rec await() throws InterruptedException {
            for (int i = 0; i < 400 && bean == null && net == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", bean != null || net != null);
            return this;
        }

        /**
         * bean is null after a network error, so call this only when onResponse or onErrorResponse
         * ran.
         */
        int code() {
            return bean.getCode();
        }
    }

    @Before
    public void setUp() {
        // Port 0 lets the server choose a port; getPort reports which one.
        server = BackendServer.start(0);
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + server.getPort());
        // Every test starts logged out; missingOrUnknownTokenIsInvalid relies on this.
        PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs in with country code "86", reads "token" from the raw reply and stores it, so the calls
     * that follow count as logged in.
     */
    private void login(String phone) throws InterruptedException {
        Rec r = new Rec();
        HttpService.getInstance().login(phone, "86", r);
        String token = JSON.parseObject(r.await().data.toString()).getString("token");
        PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, token);
    }

    @Test
    public void typedCallbackGetsBeanRawGetsJson() throws Exception {
        // A holder that the anonymous callback can fill in, since it cannot assign a local
        // variable.
        final AtomicReference<AppUpdate> update = new AtomicReference<>();
        // A typed callback, so data arrives already turned into an AppUpdate.
        HttpService.getInstance().update(new NetworkCallback<AppUpdate>() {
            @Override
            public void onResponse(AppUpdate data, ResponseCommonParamsBean bean) {
                update.set(data);
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean bean) {
            }

            @Override
            public void onErrorNetwork(String msg) {
            }
        });
        // Same polling as await, but it stops only on success; an error leaves the reference null
        // and the next line fails.
        for (int i = 0; i < 400 && update.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1.1.0", update.get().getVName());
        // The download path points back at this test server's own address.
        assertTrue(update.get().getPath().startsWith("http://127.0.0.1:" + server.getPort() + "/"));

        login("13800000001");
        Rec r = new Rec();
        HttpService.getInstance().getRollingWords(r);
        // Code 1 marks success.
        assertEquals(1, r.await().code());
        assertNotNull(JSON.parseArray(r.data.toString()).getJSONObject(0).getString("content"));
    }

    @Test
    public void serverErrorCodeReachesOnErrorResponse() throws Exception {
        login("13800000001");
        Rec r = new Rec();
        // This device id is expected to be reported as not activated, through onErrorResponse with
        // no data.
        HttpService.getInstance().checkActivate("FFEEDDCCBBAA", r);
        assertEquals(AppErrorEnums.DEVICE_NOT_ACTIVATED.getCode(), r.await().code());
        assertEquals(null, r.data);
    }

    @Test
    public void unreachableServerCallsOnErrorNetwork() throws Exception {
        // Stopped before the call, so nothing is listening and the error goes to onErrorNetwork
        // instead of onErrorResponse.
        server.stop();
        Rec r = new Rec();
        HttpService.getInstance().update(r);
        assertNotNull(r.await().net);
    }

    @Test
    public void missingOrUnknownTokenIsInvalid() throws Exception {
        Rec r = new Rec();
        // The token is still the empty one from setUp.
        HttpService.getInstance().getSite("1", r);
        assertEquals(AppErrorEnums.APP_TOKEN_INVALID.getCode(), r.await().code());
        // A token the server never issued is rejected the same way as a missing one.
        PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, "forged");
        r = new Rec();
        HttpService.getInstance().getRedTaskList(r);
        assertEquals(AppErrorEnums.APP_TOKEN_INVALID.getCode(), r.await().code());
    }

    @Test
    public void redPacketNeedsFinishedTaskAndIsClaimedOnce() throws Exception {
        login("13800000001");
        Rec r = new Rec();
        HttpService.getInstance().sendRedPack("3", r);
        // Claiming before the task is finished fails with a negative code.
        assertTrue(r.await().code() < 0);
        r = new Rec();
        HttpService.getInstance().redTaskFinish("3", r);
        assertEquals(1, r.await().code());
        r = new Rec();
        // Once the task is finished, the first claim succeeds.
        HttpService.getInstance().sendRedPack("3", r);
        assertEquals(1, r.await().code());
        r = new Rec();
        HttpService.getInstance().sendRedPack("3", r);
        // A second claim fails, so each packet is paid once.
        assertTrue(r.await().code() < 0);
        r = new Rec();
        HttpService.getInstance().getRedTaskList(r);
        // Reads the entry at index 1 of returnList, taken here as task 3; after the claim it must
        // show state 2.
        JSONObject task3 = JSON.parseObject(r.await().data.toString()).getJSONArray("returnList").getJSONObject(1);
        assertEquals(2, task3.getIntValue("state"));
    }
}
