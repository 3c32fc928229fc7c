package com.fendarel.massage.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.fendarel.massage.util.BleUUIDS;
import com.fendarel.massage.util.LeProxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The massager link MassagerFragment4 binds (LocalBinder): scan, connect, disconnect and writes
 * through the vendor SDK service LeProxy holds. It is the SDK's callback and hands every device
 * event to the fragment exactly once, by one of two routes: its own local broadcasts (read by
 * MassagerFragment4.mReceive, the extra named like the action) or LeProxy's broadcasts (relayed
 * by BleConnectReceiver to MassagerPresenter, which calls the fragment):
 * <pre>
 * device event                          route
 * "IM" device seen (once a scan)        DEVICE_SCAN, the BluetoothDevice
 * scan period over, none seen           SCAN_FAIL (not after stopScan)
 * link up                               CONNECT_SUCCESS, the address
 * services found, notifications on      GATT_SERVICE_DISCOVERED
 * connect refused (error)               CONNECT_FAIL
 * connect timed out                     LeProxy ACTION_CONNECT_TIMEOUT -> onError
 * link down                             LeProxy ACTION_GATT_DISCONNECTED -> onDisconnect
 * notification from the massager        NOTIFY, the data as hex
 * write ack of a program upload frame   LeProxy ACTION_WRITE_DATA, the bytes -> sendNext
 * write ack of any other write          WRITE, the written hex
 * </pre>
 * TIME and LeProxy's ACTION_CONNECT_ERROR, ACTION_GATT_CONNECTED, ACTION_GATT_SERVICES_DISCOVERED
 * and ACTION_DATA_AVAILABLE are not sent: their events go by the routes above.
 */
public class MyBleService extends Service implements BleService.BleCallBack {
    private final IBinder mBinder = new LocalBinder();
    private final Set<String> mSeen = new HashSet<>();
    private boolean isConnect;
    private boolean mScanning;
    private String mAddress;
    /** Frames of the running program upload (hex, no spaces); null when none runs. */
    private List<String> mUpload;

    public class LocalBinder extends Binder {
        public MyBleService getService() {
            return MyBleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LeProxy.getInstance().setBleCallBack(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScan();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    /** Scans for massagers; each is reported by DEVICE_SCAN, none at all by SCAN_FAIL. */
    public void startLeScan() {
        BleService service = LeProxy.getInstance().getmBleService();
        mSeen.clear();
        mScanning = service != null && service.startScan();
        if (!mScanning) {
            sendLocal("SCAN_FAIL", null);
        }
    }

    public void stopScan() {
        mScanning = false;
        BleService service = LeProxy.getInstance().getmBleService();
        if (service != null) {
            service.stopScan();
        }
    }

    public void connect(String address) {
        mAddress = address;
        BleService service = LeProxy.getInstance().getmBleService();
        if (service == null) {
            sendLocal("CONNECT_FAIL", address);
        } else {
            service.connect(address, false);
        }
    }

    public void disconnect(String address) {
        BleService service = LeProxy.getInstance().getmBleService();
        if (service != null) {
            service.disconnect(address);
        }
    }

    /** Writes one command (hex, spaces allowed) to the connected massager. */
    public boolean send(String comm) {
        BleService service = LeProxy.getInstance().getmBleService();
        if (service == null || comm == null) {
            return false;
        }
        return service.send(mAddress, BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[1], toBytes(comm.replace(" ", "")));
    }

    /**
     * Starts a program upload: writes the first frame; the fragment writes each next one when the
     * previous one's ack arrives (ACTION_WRITE_DATA, until the last frame's ack).
     */
    public void sendComm(List<String> comms) {
        if (comms.isEmpty()) {
            return;
        }
        mUpload = new ArrayList<>();
        for (String comm : comms) {
            mUpload.add(comm.replace(" ", ""));
        }
        send(comms.get(0));
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        if (mScanning && name != null && name.contains("IM") && mSeen.add(device.getAddress())) {
            Intent intent = new Intent("DEVICE_SCAN");
            intent.putExtra("DEVICE_SCAN", device);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onScanStop() {
        if (mScanning) {
            mScanning = false;
            if (mSeen.isEmpty()) {
                sendLocal("SCAN_FAIL", null);
            }
        }
    }

    @Override
    public void onConnected(String address) {
        isConnect = true;
        mAddress = address;
        sendLocal("CONNECT_SUCCESS", address);
    }

    @Override
    public void onServicesDiscovered(String address) {
        LeProxy.getInstance().getmBleService()
                .setCharacteristicNotification(address, BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[0], true);
        sendLocal("GATT_SERVICE_DISCOVERED", address);
    }

    @Override
    public void onConnectTimeout(String address) {
        LeProxy.getInstance().broadcast(LeProxy.ACTION_CONNECT_TIMEOUT, address, null);
    }

    @Override
    public void onConnectionError(String address, int status) {
        sendLocal("CONNECT_FAIL", address);
    }

    @Override
    public void onDisconnected(String address) {
        isConnect = false;
        mUpload = null;
        LeProxy.getInstance().broadcast(LeProxy.ACTION_GATT_DISCONNECTED, address, null);
    }

    @Override
    public void onCharacteristicChanged(String address, byte[] data) {
        sendLocal("NOTIFY", DataUtil.byteArrayToHex(data));
    }

    @Override
    public void onCharacteristicWrite(String address, byte[] data) {
        String hex = DataUtil.byteArrayToHex(data);
        if (mUpload != null && mUpload.contains(hex)) {
            if (hex.equals(mUpload.get(mUpload.size() - 1))) {
                mUpload = null;
            }
            LeProxy.getInstance().broadcast(LeProxy.ACTION_WRITE_DATA, address, data);
        } else {
            sendLocal("WRITE", hex);
        }
    }

    private void sendLocal(String action, String extra) {
        Intent intent = new Intent(action);
        intent.putExtra(action, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static byte[] toBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
