package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;

/**
 * Stand-in for the vendor BLE SDK's com.ble.ble.BleService (no registry serves it), with the one
 * massager behind it simulated here instead of a radio. Only what the app's LeProxy/MyBleService
 * call: scan, connect, disconnect, notifications, writes, and one callback for the events.
 * <p>
 * The air: a scan reports the bonded devices of the default BluetoothAdapter, one by one, then
 * ends after SCAN_PERIOD. A bonded device whose name contains "IM" is the simulated massager
 * (while it is switched on). Under Robolectric the host puts it in the air:
 * <pre>
 *   BluetoothDevice d = adapter.getRemoteDevice("A4:C1:38:00:00:01");
 *   shadowOf(d).setName("IM-Massager");
 *   shadowOf(adapter).setBondedDevices(new HashSet&lt;&gt;(Collections.singletonList(d)));
 *   shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
 * </pre>
 * The massager keeps its own state (battery, electrodes, program, level, running/paused, warm,
 * power) and answers each write from it, following the protocol written at the top of the app's
 * Command class: every write is acknowledged with its bytes; CHECK_POWER gets the power reply and
 * AFFIX or DROP; a whole valid program gets its end frame echoed, a malformed one ERROR; warm
 * commands and NEW_CHU are echoed. The static hooks (dropElectrodes, affixElectrodes, setBattery,
 * switchOff, resetMassager) let a test or a run change it from outside.
 */
public class BleService extends Service {
    /** The SDK's events; called on the main thread. */
    public interface BleCallBack {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        /** The scan period ended (not called after stopScan). */
        void onScanStop();

        void onConnected(String address);

        void onConnectTimeout(String address);

        void onConnectionError(String address, int status);

        void onDisconnected(String address);

        void onServicesDiscovered(String address);

        void onCharacteristicChanged(String address, byte[] data);

        void onCharacteristicWrite(String address, byte[] data);
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    public static final long SCAN_PERIOD = 10000;
    public static final long CONNECT_TIMEOUT = 10000;
    private static final long RADIO_MS = 20;
    /** The massager's GATT table: service, notify characteristic, write characteristic. */
    private static final UUID SERVICE = UUID.fromString("0000feea-0000-1000-8000-00805f9b33fb");
    private static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129800");
    private static final UUID WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129801");
    private static final Object SCAN = new Object();

    private static BleService sLive;
    private static int battery, level, steps, received;
    private static boolean on, electrodes, warm, running, paused, programReady, receiving;

    static {
        resetMassager();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();
    private BleCallBack mCallBack;
    private String mConnected;
    private boolean mNotify;

    @Override
    public void onCreate() {
        super.onCreate();
        sLive = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (sLive == this) {
            sLive = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setBleCallBack(BleCallBack callBack) {
        mCallBack = callBack;
    }

    /** Starts a scan of SCAN_PERIOD; false when there is no adapter or it is off. */
    public boolean startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        stopScan();
        long delay = 300;
        for (final BluetoothDevice device : adapter.getBondedDevices()) {
            if (isMassager(device) && !on) {
                continue;
            }
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack != null) {
                        mCallBack.onLeScan(device, -60, new byte[0]);
                    }
                }
            }, SCAN, SystemClock.uptimeMillis() + delay);
            delay += 100;
        }
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onScanStop();
                }
            }
        }, SCAN, SystemClock.uptimeMillis() + SCAN_PERIOD);
        return true;
    }

    public void stopScan() {
        mHandler.removeCallbacksAndMessages(SCAN);
    }

    /** Connects; the result comes as onConnected + onServicesDiscovered, a timeout or an error. */
    public boolean connect(final String address, boolean autoConnect) {
        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack != null) {
                        mCallBack.onConnectionError(address, 133);
                    }
                }
            }, RADIO_MS);
            return false;
        }
        if (!on || !isMassager(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack != null && !address.equals(mConnected)) {
                        mCallBack.onConnectTimeout(address);
                    }
                }
            }, CONNECT_TIMEOUT);
            return true;
        }
        mConnected = address;
        post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null && address.equals(mConnected)) {
                    mCallBack.onConnected(address);
                }
            }
        }, 200);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null && address.equals(mConnected)) {
                    mCallBack.onServicesDiscovered(address);
                }
            }
        }, 400);
        return true;
    }

    /** Drops the link; onDisconnected follows. */
    public void disconnect(final String address) {
        if (address == null || !address.equals(mConnected)) {
            return;
        }
        mConnected = null;
        mNotify = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onDisconnected(address);
                }
            }
        }, RADIO_MS);
    }

    public boolean isConnected(String address) {
        return address != null && address.equals(mConnected);
    }

    /** Turns the notifications of a characteristic on or off. */
    public boolean setCharacteristicNotification(String address, UUID service, UUID characteristic, boolean enable) {
        if (!isConnected(address) || !SERVICE.equals(service) || !NOTIFY.equals(characteristic)) {
            return false;
        }
        mNotify = enable;
        return true;
    }

    /** Writes the bytes; onCharacteristicWrite acknowledges them, then the massager handles them. */
    public boolean send(final String address, UUID service, UUID characteristic, final byte[] data) {
        if (!isConnected(address) || !SERVICE.equals(service) || !WRITE.equals(characteristic)) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onCharacteristicWrite(address, data);
                }
                receive(data);
            }
        }, RADIO_MS);
        return true;
    }

    private void post(Runnable r, long delay) {
        mHandler.postDelayed(r, delay);
    }

    private static boolean isMassager(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.getBondedDevices().contains(device)) {
            return false;
        }
        String name = device.getName();
        return name != null && name.contains("IM");
    }

    // ---- the simulated massager ----

    /** Back to a fresh massager: on, 90 % battery, electrodes on, no program. */
    public static void resetMassager() {
        battery = 90;
        on = true;
        electrodes = true;
        warm = false;
        running = false;
        paused = false;
        programReady = false;
        receiving = false;
        level = 0;
    }

    /** The electrodes come off: output stops; reports DROP, or NEW_DROP (program lost) for the newer firmware. */
    public static void dropElectrodes(boolean newFirmware) {
        electrodes = false;
        running = false;
        if (newFirmware) {
            programReady = false;
            notifyApp(hex("A55AE00100000D0A"));
        } else {
            notifyApp(hex("A5900035"));
        }
    }

    /** The electrodes are back on: reports AFFIX. */
    public static void affixElectrodes() {
        electrodes = true;
        notifyApp(hex("A5900136"));
    }

    /** Sets the battery; at 20 % or less the massager reports LOW_POWER. */
    public static void setBattery(int percent) {
        battery = percent;
        if (percent <= 20) {
            notifyApp(hex("A5910036"));
        }
    }

    /** Switches the massager off: reports SHUTDOWN, then the link drops and it stops advertising. */
    public static void switchOff() {
        notifyApp(hex("A5920037"));
        on = false;
        running = false;
        final BleService live = sLive;
        if (live != null && live.mConnected != null) {
            final String address = live.mConnected;
            live.post(new Runnable() {
                @Override
                public void run() {
                    live.disconnect(address);
                }
            }, RADIO_MS);
        }
    }

    public static int getLevel() {
        return level;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isWarm() {
        return warm;
    }

    /** Handles one written frame. */
    private static void receive(byte[] b) {
        if (!on || b.length < 4) {
            return;
        }
        int cmd = b[1] & 0xFF;
        if (b.length == 8 && (b[0] & 0xFF) == 0xA5 && cmd == 0x5A && (b[2] & 0xFF) == 0xE1) {
            programReady = b[4] >= 1 && b[4] <= 8;
            running = false;
            if (programReady) {
                notifyApp(b);
            }
            return;
        }
        if (b.length == 10 && cmd == 0xA0) {
            int sum = 2;
            for (int i = 0; i < 9; i++) {
                sum += b[i] & 0xFF;
            }
            if ((sum & 0xFF) != (b[9] & 0xFF)) {
                fail();
                return;
            }
            receiving = true;
            programReady = false;
            running = false;
            steps = b[2] & 0xFF;
            received = 0;
            return;
        }
        int sum = 0;
        for (int i = 0; i < b.length - 1; i++) {
            sum += b[i] & 0xFF;
        }
        if ((b[0] & 0xFF) != 0xA5 || (sum & 0xFF) != (b[b.length - 1] & 0xFF)) {
            if (receiving) {
                fail();
            }
            return;
        }
        switch (cmd) {
            case 0x01:
                notifyApp(hex("A5810026" + String.format("%02X", battery)));
                notifyApp(hex(electrodes ? "A5900136" : "A5900035"));
                break;
            case 0x02:
                running = false;
                paused = true;
                break;
            case 0x03:
                if (programReady && electrodes) {
                    running = true;
                    paused = false;
                }
                break;
            case 0x04:
                running = false;
                paused = false;
                programReady = false;
                level = 0;
                break;
            case 0x05:
                warm = b[2] == 1;
                notifyApp(b);
                break;
            case 0x06:
                level = Math.min(b[2] & 0xFF, 40);
                break;
            case 0xA1:
                if (receiving) {
                    int mode = b[3] & 0xFF;
                    if (b.length != 6 || (b[2] & 0xFF) != received + 1 || mode < 1 || mode > 8 || b[4] < 1) {
                        fail();
                    } else {
                        received++;
                    }
                }
                break;
            case 0xA2:
                if (receiving) {
                    receiving = false;
                    if (received == steps && (b[2] & 0xFF) == steps) {
                        programReady = true;
                        notifyApp(b);
                    } else {
                        fail();
                    }
                }
                break;
        }
    }

    private static void fail() {
        receiving = false;
        notifyApp(hex("A5930038"));
    }

    /** Sends a notification to the app if it is connected and listening. */
    private static void notifyApp(final byte[] data) {
        final BleService live = sLive;
        if (live == null || live.mConnected == null || !live.mNotify) {
            return;
        }
        final String address = live.mConnected;
        live.post(new Runnable() {
            @Override
            public void run() {
                if (live.mCallBack != null && address.equals(live.mConnected)) {
                    live.mCallBack.onCharacteristicChanged(address, data);
                }
            }
        }, RADIO_MS);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
