/*
 * Drives the massager Bluetooth stack end to end under Robolectric, with a bonded device at ADDR,
 * a MyBleService over a BleService binder placed in LeProxy, and a MassagerPresenter wired to a
 * recording view installed on BleConnectReceiver. Local broadcasts and view calls both land in the
 * shared calls list in arrival order. run advances simulated time, then drains that list, so each
 * assertion sees only what happened since the previous run. Other tests cover the presenter's
 * broadcast-to-view mapping, CountDownService ticks over EventBus, Command frame encoding and
 * check bytes, and BluetoothUtil with and without an adapter.
 */
package com.fendarel.massage.massager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.ble.ble.BleService;
import com.fendarel.massage.massager.command.Command;
import com.fendarel.massage.service.MyBleService;
import com.fendarel.massage.util.BluetoothUtil;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.LeProxy;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The massager BLE stack: MyBleService with the simulated massager, presenter, countdown, Command. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String ADDR = "A4:C1:38:00:00:01";
    private final List<String> calls = new ArrayList<>();   // local broadcasts and view calls, in order
    private MyBleService ble;
    private ServiceController<MyBleService> bleController;
    private BroadcastReceiver local;
    /**
     * Frames handed to sendComm. The empty default is replaced before any sendNext can arrive,
     * because sendNext reads upload.get(uploadIndex) before it checks the bound.
     */
    private List<String> upload = new ArrayList<>();
    /**
     * Index of the frame last sent. It starts at 0 on each test instance and only sendNext moves
     * it.
     */
    private int uploadIndex;

    /** Records the view calls; sendNext walks the upload like MassagerFragment4 does. */
    private final MassagerContract.View view = new MassagerContract.View() {
        public void setPresenter(MassagerContract.Presenter p) { }
        public void onError(String e) { calls.add("onError:" + e); }
        public void onDisconnect() { calls.add("onDisconnect"); }
        public void onConnect(String a) { calls.add("onConnect:" + a); }
        public void autoConnect() { }
        public void showPower(int p) { calls.add("showPower:" + p); }
        public void initState() { }
        public void onDataRead(String d) { calls.add("onDataRead:" + d); }
        public void sendNext(String msg) {
            calls.add("sendNext:" + msg);
            // The next frame is sent only when the acknowledged message equals the current frame
            // without spaces and a later frame exists. For three frames, the acks of frames 0 and
            // 1 send frames 1 and 2, and the ack of frame 2 sends nothing.
            if (msg.equals(upload.get(uploadIndex).replace(" ", "")) && uploadIndex < upload.size() - 1) {
                ble.send(upload.get(++uploadIndex));
            }
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The simulated device keeps static state (running, level), so it is reset here or it
        // would leak between tests.
        BleService.resetMassager();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice massager = adapter.getRemoteDevice(ADDR);      // the massager "in the air"
        shadowOf(massager).setName("IM-Massager");
        // Scans only report devices in this bonded set; MassagerTest empties it to make a
        // reconnect time out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(massager)));
        // LeProxy talks to this binder, while the test reaches the same device through
        // BleService's static methods.
        LeProxy.getInstance().setBleService(Robolectric.buildService(BleService.class).create().get().onBind(null));
        bleController = Robolectric.buildService(MyBleService.class).create();
        ble = bleController.get();
        // With the presenter on the receiver, LeProxy broadcasts reach the recording view as well
        // as the local receiver below.
        com.fendarel.massage.receiver.BleConnectReceiver.getInstance().setPresent(new MassagerPresenter(view));
        local = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // The extra is keyed by the action name. A device is shown by its name and any
                // other extra by its string form, and a missing extra adds nothing, so "SCAN_FAIL"
                // stays bare while a scan gives "DEVICE_SCAN:IM-Massager".
                Object extra = i.getExtras().get(i.getAction());
                calls.add(i.getAction() + (extra instanceof BluetoothDevice ? ":" + ((BluetoothDevice) extra).getName() : extra == null ? "" : ":" + extra));
            }
        };
        IntentFilter f = new IntentFilter();
        // Only these eight actions are recorded; any other local broadcast is ignored.
        for (String a : new String[]{"DEVICE_SCAN", "CONNECT_SUCCESS", "GATT_SERVICE_DISCOVERED", "WRITE", "SCAN_FAIL", "NOTIFY", "TIME", "CONNECT_FAIL"}) {
            f.addAction(a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(local, f);
    }

    @After
    public void tearDown() {
        bleController.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(local);
    }

    private List<String> run(long ms) {
        // Runs every main-looper task due within ms of simulated time before taking the snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> got = new ArrayList<>(calls);
        calls.clear();
        return got;
    }

    @Test
    public void wholeSession() {
        ble.startLeScan();
        assertEquals(Collections.singletonList("DEVICE_SCAN:IM-Massager"), run(1000));
        ble.stopScan();
        ble.connect(ADDR);
        assertEquals(List.of("CONNECT_SUCCESS:" + ADDR, "GATT_SERVICE_DISCOVERED:" + ADDR), run(1000));
        assertTrue(ble.isConnect());
        ble.send(Command.CHECK_POWER);
        // The write is echoed first, then the device's power reply, then the electrodes-affixed
        // notification.
        assertEquals(List.of("WRITE:A50100A6", "NOTIFY:A58100265A", "NOTIFY:" + Command.AFFIX), run(500));

        // upload is set before sendComm so that sendNext can chain each acknowledged frame to the
        // next.
        upload = Command.getLocalComm(RuntimeEnvironment.getApplication(), 4);
        ble.sendComm(upload);
        List<String> got = run(2000);
        String end = upload.get(upload.size() - 1).replace(" ", "");
        // With N frames, there are N sendNext calls and then one NOTIFY echo of the last frame, so
        // the last sendNext sits at index N-1 and the echo at index N.
        assertEquals(upload.size() + 1, got.size());                       // one ack each + the echo
        assertEquals("sendNext:" + end, got.get(upload.size() - 1));
        assertEquals("NOTIFY:" + end, got.get(upload.size()));              // initialised

        ble.send(Command.RESUME);
        ble.send(Command.getWavePowerCommand(5));
        // Index 0 is the RESUME write and index 1 is the wave-power write.
        assertEquals("WRITE:" + Command.getWavePowerCommand(5).replace(" ", ""), run(500).get(1));
        assertTrue(BleService.isRunning());
        assertEquals(5, BleService.getLevel());
        ble.send(Command.PAUSE);
        run(500);
        assertFalse(BleService.isRunning());
        ble.send(Command.RESUME);
        run(500);
        assertTrue(BleService.isRunning());

        BleService.dropElectrodes(false);
        BleService.affixElectrodes();
        assertEquals(List.of("NOTIFY:" + Command.DROP, "NOTIFY:" + Command.AFFIX), run(500));
        BleService.switchOff();
        // Switching off sends the shutdown notification before the view hears of the disconnect.
        assertEquals(List.of("NOTIFY:" + Command.SHUTDOWN, "onDisconnect"), run(500));
        assertFalse(ble.isConnect());
        ble.startLeScan();
        // With the device off, the scan finds nothing and fails after SCAN_PERIOD; the extra 100
        // ms lets the failure broadcast run.
        assertEquals(Collections.singletonList("SCAN_FAIL"), run(BleService.SCAN_PERIOD + 100));
    }

    @Test
    public void presenterTurnsEachLeProxyBroadcastIntoItsViewCall() {
        LeProxy p = LeProxy.getInstance();
        p.broadcast(LeProxy.ACTION_CONNECT_ERROR, ADDR, null);
        p.broadcast(LeProxy.ACTION_CONNECT_TIMEOUT, ADDR, null);
        p.broadcast(LeProxy.ACTION_GATT_CONNECTED, ADDR, null);
        p.broadcast(LeProxy.ACTION_GATT_SERVICES_DISCOVERED, ADDR, null);
        p.broadcast(LeProxy.ACTION_DATA_AVAILABLE, ADDR, new byte[]{(byte) 0xA5, (byte) 0x81, 0, 0x26, 0x5A});
        p.broadcast(LeProxy.ACTION_DATA_AVAILABLE, ADDR, new byte[]{(byte) 0xA5, (byte) 0x90, 0, 0x35});
        p.broadcast(LeProxy.ACTION_GATT_DISCONNECTED, ADDR, null);
        // A one-frame upload, so the write ack matches index 0 and, with no later frame, nothing
        // further is sent.
        upload = List.of("A5 03 00 A8");
        p.broadcast(LeProxy.ACTION_WRITE_DATA, ADDR, new byte[]{(byte) 0xA5, 3, 0, (byte) 0xA8});
        assertEquals(List.of("onError:连接失败", "onError:连接超时", "onConnect:" + ADDR, "showPower:90",
                "onDataRead:" + Command.DROP, "onDisconnect", "sendNext:A50300A8"), run(100));
    }

    /**
     * Records each EventBus event as the seconds left for time events (milliseconds / 1000), or
     * "end" for any other code.
     */
    public static class Events {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void on(EventBusEvent e) {
            got.add(e.getCode() == EventType.TYPE_MASSAGER_TIME ? String.valueOf((Long) e.getData() / 1000) : "end");
        }
    }

    @Test
    public void countDownStartPauseResumeStop() {
        Events events = new Events();
        EventBusUtil.register(events);
        CountDownService s = ((CountDownService.CountDownBinder) Robolectric.buildService(CountDownService.class)
                .create().get().onBind(null)).getService();
        // Ticks 3 and 2 arrive within 1.5 s: the first at once and the next a second later.
        s.start(3);
        run(1500);
        assertEquals(List.of("3", "2"), events.got);
        s.pause();
        // While paused, 3 s pass without a tick.
        run(3000);
        assertTrue(s.isPause() && s.isStart());
        assertEquals(2, events.got.size());
        s.resume();
        run(5000);
        // Resuming repeats the current 2, then counts 1 and 0 and ends.
        assertEquals(List.of("3", "2", "2", "1", "0", "end"), events.got);
        assertFalse(s.isStart());
        s.start(60);
        s.stop();
        run(2000);
        assertEquals("end", events.got.get(events.got.size() - 1));
        // Stopping before the looper runs adds exactly one event, the end: six earlier events plus
        // one makes seven.
        assertEquals(7, events.got.size());                                 // stop: just one end
        EventBusUtil.unRegister(events);
    }

    /** Decodes step frames back to "mode:min" and checks every frame's check byte. */
    private static String steps(List<String> frames) {
        StringBuilder sb = new StringBuilder();
        for (String f : frames) {
            String[] b = f.split(" ");
            int sum = 0;
            for (int i = 0; i < b.length - 1; i++) sum += Integer.parseInt(b[i], 16);
            // The begin frame has no spaces and is skipped before the check-byte assertion, so
            // only its shape is checked below.
            if (f.startsWith("A5A0")) continue;                              // begin: BleDataUtils frame
            // The check byte is the low 8 bits of the sum; for example A5 + 06 + 28 = 0xD3.
            assertEquals(f, sum & 0xFF, Integer.parseInt(b[b.length - 1], 16));
            if (b[1].equals("A1")) sb.append(sb.length() > 0 ? "," : "").append(Integer.parseInt(b[3], 16)).append(':').append(Integer.parseInt(b[4], 16));
            if (b[1].equals("A2")) assertEquals(frames.size() - 2, Integer.parseInt(b[2], 16));
        }
        assertTrue(frames.get(0).matches("A5A0[0-9A-F]{16}"));
        return sb.toString();
    }

    @Test
    public void commandRoundTrips() {
        Context c = RuntimeEnvironment.getApplication();
        // Entry pos-1 holds the expected "mode:min" list for position pos.
        String[] programs = c.getResources().getStringArray(com.fendarel.massage.R.array.ble_position_programs);
        for (int pos = 1; pos <= 10; pos++) {
            assertEquals(programs[pos - 1], steps(Command.getLocalComm(c, pos)));
        }
        assertEquals("2:5,7:10", steps(Command.getDiyCommByJson("[{\"mode\":2,\"min\":5},{\"mode\":7,\"min\":10}]")));
        // Level 0 still carries a check byte: A5 + 06 + 00 = 0xAB.
        assertEquals("A5 06 00 AB", Command.getWavePowerCommand(0));
        assertEquals("A5 06 28 D3", Command.getWavePowerCommand(40));
    }

    @Test
    public void bluetoothUtilWithAndWithoutAdapter() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BluetoothUtil.checkBtEnable(a));
        assertFalse(a.isFinishing());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With no adapter, checkBtEnable returns false, finishes the activity and shows a toast.
        assertFalse(BluetoothUtil.checkBtEnable(a));
        assertTrue(a.isFinishing());
        assertEquals("你的手机不支持蓝牙", ShadowToast.getTextOfLatestToast());
    }
}
