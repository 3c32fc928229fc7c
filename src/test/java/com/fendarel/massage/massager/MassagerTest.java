/*
 * Drives MassagerActivity and its MassagerFragment4 through whole user flows under Robolectric.
 * The simulated BleService device, MyBleService, CountDownService and VoiceService are bound
 * through the shadow application, and HTTP calls go to a BackendServer started once for the class.
 * setUp clears singletons, flags and sticky events left by earlier tests, and logs in for a token.
 * It then posts the neck program as a sticky event, builds the activity, and waits until the
 * fragment shows with the device at level 0. Tests act through clicks, popup rows, dialogs and
 * broadcasts, and poll with waitFor.
 */
package com.fendarel.massage.massager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.ble.ble.BleService;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.bean.PositionBean;
import com.fendarel.massage.massager.model.ProgramBean;
import com.fendarel.massage.service.MyBleService;
import com.fendarel.massage.service.VoiceService;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.LeProxy;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The massager screen on the device stand-in (com.ble.ble.BleService) and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MassagerTest {
    /**
     * IM is accepted by the backend and UNKNOWN is refused, as the activation tests show; both are
     * bonded so both appear in the device list.
     */
    private static final String IM = "A4:C1:38:00:00:01", UNKNOWN = "A4:C1:38:00:00:09";
    private static BackendServer server;
    private ActivityController<MassagerActivity> controller;
    private MassagerActivity activity;
    private MassagerFragment4 fragment;
    private View root;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port, which getPort later reports for the HTTP host.
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static singletons so this test's receivers and bound service are not shadowed
        // by instances from an earlier test's application.
        for (Object[] f : new Object[][]{{LeProxy.class, "sInstance"}, {LocalBroadcastManager.class, "mInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field debounce = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true); // a re-enabling post lost with an earlier test's looper would block clicks
        // A sticky event left from an earlier test would be delivered to the new fragment on
        // registration.
        EventBus.getDefault().removeAllStickyEvents();
        BleService.resetMassager();
        MyApplication.setIsMassagaRun(false);
        MyApplication.setIsUseXiaomei(false);
        MyApplication.setIsClickForUser(false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice im = adapter.getRemoteDevice(IM), other = adapter.getRemoteDevice(UNKNOWN);
        shadowOf(im).setName("IM-Massager");
        shadowOf(other).setName("IM-Other");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(im, other)));
        // Each service is created and its binder registered, so a bindService for that class
        // connects to this instance.
        for (Class<? extends Service> c : Arrays.asList(BleService.class, MyBleService.class,
                CountDownService.class, VoiceService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
                    new ComponentName(app, c), Robolectric.setupService(c).onBind(null));
        }
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + server.getPort());
        final AtomicReference<Object> token = new AtomicReference<>();
        // Login completes asynchronously; the error callbacks leave token null, so waitFor then
        // times out and setUp fails.
        HttpService.getInstance().login("13800000006", "86", new NetworkCallback() {
            public void onResponse(Object data, ResponseCommonParamsBean bean) {
                token.set(JSON.parseObject(data.toString()).getString("token"));
            }

            public void onErrorResponse(ResponseCommonParamsBean bean) {
            }

            public void onErrorNetwork(String msg) {
            }
        });
        waitFor(() -> token.get() != null);
        PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, (String) token.get());
        // The program picked on the program screen (PositionAdapter's sticky event): the neck.
        ProgramBean.DataBean.BuweiBean neck = new ProgramBean.DataBean.BuweiBean();
        neck.setId(1);
        neck.setNameFlag("1");
        neck.setName("Neck");
        neck.setPasteimgRes(R.drawable.position_jing);
        // Posted as sticky so the fragment, created afterwards, still receives it on registering.
        EventBusUtil.sendStickyEvent(new EventBusEvent(EventType.TYPE_MASSAGE_PROGRAM, new PositionBean(neck)));
        controller = Robolectric.buildActivity(MassagerActivity.class).setup();
        activity = controller.get();
        fragment = (MassagerFragment4) activity.getFragmentManager().findFragmentById(R.id.content);
        root = fragment.getView();
        // Waits until the device reads level 0 and the fragment has its view.
        waitFor(() -> BleService.getLevel() == 0 && fragment.getView() != null);
    }

    /** Runs the main looper in 50 ms steps of simulated time until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 steps of 50 ms, so 30 s of simulated time. The 5 ms real sleep gives worker
        // threads, such as the HTTP call, a chance to finish.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void click(int id) {
        View v = root.findViewById(id);
        // performClick returns false when no listener is attached.
        if (!v.performClick()) {
            fragment.onClick(v); // no butterknife binding outside the Maven build
        }
        shadowOf(Looper.getMainLooper()).idle(); // butterknife takes the next click after this
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AlertDialog dialog(int messageId) {
        // A messageId of 0 matches any showing AlertDialog that has a message view.
        String msg = messageId == 0 ? null : activity.getString(messageId);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            // Returns the first showing match or null; waitFor treats null as not yet.
            if (d.isShowing() && d instanceof AlertDialog && m != null && (msg == null || msg.contentEquals(m.getText()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Start, the device list, a tap on the device; returns the tapped address's popup row. */
    private void pick(String address) throws InterruptedException {
        // Start opens the device popup. Its rows are scanned for a matching address text, the last
        // match wins, and the row is then tapped.
        click(R.id.tv_start_use);
        final AtomicReference<View> row = new AtomicReference<>();
        waitFor(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ViewGroup list = p == null || !p.isShowing() ? null : p.getContentView().findViewById(R.id.ll_devices);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView a = list.getChildAt(i).findViewById(R.id.tv_device_address);
                if (address.contentEquals(a.getText())) {
                    row.set(list.getChildAt(i));
                }
            }
            return row.get() != null;
        });
        row.get().performClick();
    }

    /** A session is running: connected, program uploaded, level buttons shown. */
    private void start() throws InterruptedException {
        pick(IM);
        // A session counts as running once the level controls are shown and the device reports
        // running.
        waitFor(() -> visible(R.id.ll_level) && BleService.isRunning());
    }

    @Test
    public void fullSessionFromStartToStop() throws Exception {
        start();
        assertEquals(activity.getString(R.string.device_connect_nor), text(R.id.tv_device_connect));
        assertEquals(activity.getString(R.string.tips_pause), text(R.id.tv_start_use));
        assertFalse(visible(R.id.iv_start_use));
        waitFor(() -> text(R.id.tv_countdown).startsWith("19:"));
        // A successful activation stores true under the device's address.
        assertTrue(PreferencesUtils.getBoolean(IM, false));

        click(R.id.tv_disconnect);
        // Confirming the disconnect dialog stops the device and returns the screen to its start
        // state.
        dialog(R.string.disconnect_massage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !BleService.isRunning());
        assertFalse(visible(R.id.ll_level));
        assertTrue(visible(R.id.iv_start_use));
        assertEquals("--:--", text(R.id.tv_countdown));
        assertEquals(activity.getString(R.string.massager_start), text(R.id.tv_start_use));
        assertFalse(MyApplication.isMassagaRun());
    }

    @Test
    public void refusedDeviceIsNotConnected() throws Exception {
        pick(UNKNOWN);
        waitFor(() -> dialog(0) != null);
        assertEquals("该设备未激活，请激活后使用！", ((TextView) dialog(0).findViewById(android.R.id.message)).getText().toString());
        // The default is true, so this passes only if false was actually stored for the refused
        // address.
        assertFalse(PreferencesUtils.getBoolean(UNKNOWN, true));
        assertFalse(LeProxy.getInstance().getmBleService().isConnected(UNKNOWN));
    }

    @Test
    public void offlineConnectsOnlyAfterAnEarlierActivation() throws Exception {
        int dead;
        // Binding a free port and closing it yields a port that nothing listens on, so every HTTP
        // call fails.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + dead);
        pick(IM);
        waitFor(() -> dialog(0) != null);
        // Offline, with no stored activation, a dialog is shown and no session starts.
        dialog(0).dismiss();
        assertFalse(visible(R.id.ll_level));

        // A stored activation lets the same address connect without the backend.
        PreferencesUtils.putBoolean(IM, true);
        start();
    }

    @Test
    public void levelStaysWithin0To40AndTheEchoReenablesTheButtons() throws Exception {
        start();
        // At level 0, minus leaves the level at 0.
        click(R.id.iv_sub);
        assertEquals("0", text(R.id.tv_level));
        click(R.id.iv_plus);
        assertEquals("1", text(R.id.tv_level));
        // Plus stays disabled until the device echoes the new level, which re-enables both
        // buttons.
        assertFalse(root.findViewById(R.id.iv_plus).isClickable());
        waitFor(() -> root.findViewById(R.id.iv_plus).isClickable() && root.findViewById(R.id.iv_sub).isClickable());
        assertEquals(1, BleService.getLevel());

        // A voice level event sets 40, and plus then keeps it at 40.
        EventBusUtil.sendEvent(new EventBusEvent(EventType.TYPE_VOICE_LEVEL, 40));
        click(R.id.iv_plus);
        assertEquals("40", text(R.id.tv_level));
        waitFor(() -> BleService.getLevel() == 40);
    }

    @Test
    public void pauseThenContinueRampsBackToTheLevel() throws Exception {
        start();
        for (int i = 0; i < 4; i++) {
            click(R.id.iv_plus);
            // Each click waits for the echo, since plus is unclickable until then.
            waitFor(() -> root.findViewById(R.id.iv_plus).isClickable());
        }
        // Pausing shows the continue text and drops the displayed level to 0.
        click(R.id.ll_start);
        assertEquals(activity.getString(R.string.tips_continue), text(R.id.tv_start_use));
        assertEquals("0", text(R.id.tv_level));
        waitFor(() -> !BleService.isRunning() && root.findViewById(R.id.iv_start_use).isClickable());

        click(R.id.ll_start);
        assertEquals(activity.getString(R.string.tips_pause), text(R.id.tv_start_use));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        int midway = Integer.parseInt(text(R.id.tv_level));
        // Resuming ramps up rather than jumping: after 2.5 s the level is strictly between 0 and
        // 4.
        assertTrue("ramping, at " + midway, midway > 0 && midway < 4);
        waitFor(() -> "4".equals(text(R.id.tv_level)) && BleService.getLevel() == 4 && BleService.isRunning());
    }

    @Test
    public void electrodeDropPausesAndReaffixResumes() throws Exception {
        start();
        BleService.dropElectrodes(false);
        // A drop shows the dropped-electrodes dialog and pauses the session.
        waitFor(() -> dialog(R.string.massge_device_drop) != null);
        assertEquals(activity.getString(R.string.tips_continue), text(R.id.tv_start_use));
        assertFalse(BleService.isRunning());
        Thread.sleep(1100); // the pause thread's PAUSE, sent a second after the drop

        BleService.affixElectrodes();
        waitFor(BleService::isRunning);
        String before = text(R.id.tv_countdown);
        // The countdown moves again after reaffixing.
        waitFor(() -> !before.equals(text(R.id.tv_countdown)));
    }

    @Test
    public void warmSwitchHeatsAndToastsTheEcho() throws Exception {
        start();
        Switch warm = root.findViewById(R.id.sw_warm);
        warm.setChecked(true);
        // Each state change waits for both the device's warm flag and the toast shown from the
        // echo.
        waitFor(() -> BleService.isWarm() && "加热功能打开".equals(ShadowToast.getTextOfLatestToast()));
        warm.setChecked(false);
        waitFor(() -> !BleService.isWarm() && "加热功能关闭".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bluetoothOffResetsTheScreenAndAsks() throws Exception {
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        // Disabling the adapter alone sends no broadcast here, so the state-change intent is sent
        // by hand.
        activity.sendBroadcast(off);
        waitFor(() -> dialog(R.string.ble_close_tip) != null);
        assertFalse(visible(R.id.ll_level));
        assertTrue(visible(R.id.iv_start_use));
        assertFalse(MyApplication.isMassagaRun());
        dialog(R.string.ble_close_tip).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isEnabled()); // the user is asked; Bluetooth is not switched on behind their back
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // The dialog appears again on each off broadcast; its negative button finishes the
        // activity.
        activity.sendBroadcast(off);
        waitFor(() -> dialog(R.string.ble_close_tip) != null);
        dialog(R.string.ble_close_tip).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dropOutReconnectsOnFirstSightOrTimesOut() throws Exception {
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice im = adapter.getRemoteDevice(IM);
        // A disconnect from the device side triggers a scan to find it again.
        LeProxy.getInstance().getmBleService().disconnect(IM);
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // One sighting fed straight into the registered scan callback.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(im, -60, new byte[0]);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty()); // one sighting, one reconnect
        waitFor(() -> LeProxy.getInstance().getmBleService().isConnected(IM)
                && activity.getString(R.string.device_connect_nor).equals(text(R.id.tv_device_connect)));
        assertTrue(visible(R.id.ll_level));

        // With the bonded set empty, the device can no longer be reached.
        shadowOf(adapter).setBondedDevices(new HashSet<>()); // gone for good: the connect times out
        LeProxy.getInstance().getmBleService().disconnect(IM);
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(im, -60, new byte[0]);
        waitFor(() -> visible(R.id.iv_start_use)); // 10 s connect timeout, then 15 s of scanning
        assertFalse(visible(R.id.ll_level));
        assertEquals(activity.getString(R.string.not_found_massager), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenKeepsOneFragmentWithItsPresenter() throws Exception {
        // Recreating must not stack a second fragment, and the restored one still has a presenter.
        controller.recreate();
        int shown = 0;
        for (android.app.Fragment f : controller.get().getFragmentManager().getFragments()) {
            shown += f instanceof MassagerFragment4 ? 1 : 0;
        }
        assertEquals(1, shown);
        Field presenter = MassagerFragment4.class.getDeclaredField("mPresenter");
        presenter.setAccessible(true);
        assertNotNull(presenter.get(controller.get().getFragmentManager().findFragmentById(R.id.content)));
    }

    @Test
    public void voiceWordsBecomeEvents() {
        VoiceService voice = Robolectric.setupService(VoiceService.class);
        // "Shoulder please" starts the position with id 3.
        EventBusEvent start = voice.toEvent("Shoulder please", 0);
        assertEquals(EventType.TYPE_VOICE_START, start.getCode());
        assertEquals(3, ((PositionBean) start.getData()).getId());
        assertEquals(EventType.TYPE_VOICE_LEVEL, voice.toEvent("强度二十五", 0).getCode());
        assertEquals(25, voice.toEvent("强度二十五", 0).getData());
        // The raise word adds 2 (10 to 12), but from 39 it stops at 40.
        assertEquals(12, voice.toEvent("加强", 10).getData());
        assertEquals(40, voice.toEvent("stronger", 39).getData());
        assertEquals(EventType.TYPE_VOICE_LEVEL_DEC, voice.toEvent("减弱", 1).getCode());
        // The lower word takes 1 down to 0.
        assertEquals(0, voice.toEvent("减弱", 1).getData());
        assertEquals(EventType.TYPE_MASSAGE_PASUE, voice.toEvent("暂停", 5).getCode());
        assertEquals(EventType.TYPE_MASSAGE_RESUME, voice.toEvent("continue", 5).getCode());
        assertEquals(EventType.TYPE_MASSAGE_STOP, voice.toEvent("停止按摩", 5).getCode());
        // Words that map to no event give null, "level 50" included.
        assertNull(voice.toEvent("hello", 5));
        assertNull(voice.toEvent("level 50", 5));
    }

    @Test
    public void voiceStartsTheMassagerOnTheFirstDevice() throws Exception {
        // A new screen with no program picked: the only sticky event is an earlier session's last tick.
        controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
        EventBusUtil.sendStickyEvent(new EventBusEvent(EventType.TYPE_MASSAGER_TIME, 0L));
        activity = Robolectric.buildActivity(MassagerActivity.class).setup().get();
        fragment = (MassagerFragment4) activity.getFragmentManager().findFragmentById(R.id.content);
        root = fragment.getView();
        int bound = 0;
        for (Object c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Counts the connections that are inner classes of the fragment: one each for
            // countdown, BLE and voice.
            bound += c.getClass().getName().startsWith(MassagerFragment4.class.getName() + "$") ? 1 : 0;
        }
        assertEquals("countdown, BLE and voice", 3, bound);
        // Scanning for a full period without a program links no device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleService.SCAN_PERIOD + 1000));
        assertFalse(LeProxy.getInstance().getmBleService().isConnected(IM)); // the first scan links nothing

        // A voice start uses the first device found and the shoulder program named among the
        // words.
        Robolectric.setupService(VoiceService.class).onWords(new java.util.ArrayList<>(Arrays.asList("blah", "shoulder")));
        assertTrue(MyApplication.isUseXiaomei());
        waitFor(() -> visible(R.id.ll_level) && BleService.isRunning());
        assertEquals(activity.getString(R.string.position_jian), text(R.id.tv_program));
    }

    @Test
    public void helpScreenAndCustomerService() {
        click(R.id.tv_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        // The help screen is built from the intent the click started.
        Robolectric.buildActivity(com.fendarel.massage.massager.help.MassagerHelpActivity.class, help).setup();
        root.findViewById(R.id.iv_kefu).performClick();
        // The customer-service icon starts an intent with the mqqwpa scheme.
        assertEquals("mqqwpa", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        root.findViewById(R.id.iv_video).performClick(); // English: no video popup, and no crash
    }

    @Test
    public void rollingWordsAreShownInTurn() throws Exception {
        TextView ad = root.findViewById(R.id.adview);
        // The first rolling text appears, and 3 s later the second replaces it.
        waitFor(() -> "坚持每天按摩20分钟，完成任务领红包".contentEquals(ad.getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("按摩时请将电极片贴紧皮肤", ad.getText().toString());
    }
}
