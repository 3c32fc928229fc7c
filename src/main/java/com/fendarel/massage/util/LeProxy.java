package com.fendarel.massage.util;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.ble.BleService;
import com.fendarel.massage.receiver.BleConnectReceiver;

/**
 * Holds the vendor SDK's BleService (MassagerActivity hands over its binder), passes the SDK's
 * events to the callback MyBleService sets, and turns the events MyBleService gives back into the
 * local broadcasts ".LeProxy.ACTION_*" (with ".LeProxy.EXTRA_ADDRESS" / ".LeProxy.EXTRA_DATA")
 * that BleConnectReceiver relays to MassagerPresenter. Which event takes which route: MyBleService.
 */
public class LeProxy {
    public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";
    public static final String ACTION_CONNECT_TIMEOUT = ".LeProxy.ACTION_CONNECT_TIMEOUT";
    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public static final String ACTION_WRITE_DATA = ".LeProxy.ACTION_WRITE_DATA";
    public static final String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";
    public static final String EXTRA_DATA = ".LeProxy.EXTRA_DATA";

    private static LeProxy sInstance;
    private BleService mBleService;
    private BleService.BleCallBack mCallBack;

    public static synchronized LeProxy getInstance() {
        if (sInstance == null) {
            sInstance = new LeProxy();
        }
        return sInstance;
    }

    /**
     * Takes the SDK service out of its binder and gives it the current callback. The first time,
     * registers BleConnectReceiver for this proxy's broadcasts (once for the process).
     */
    public void setBleService(IBinder binder) {
        if (binder instanceof BleService.LocalBinder) {
            if (mBleService == null) {
                LocalBroadcastManager.getInstance(((BleService.LocalBinder) binder).getService())
                        .registerReceiver(BleConnectReceiver.getInstance(), makeFilter());
            }
            mBleService = ((BleService.LocalBinder) binder).getService();
            mBleService.setBleCallBack(mCallBack);
        }
    }

    public BleService getmBleService() {
        return mBleService;
    }

    /** The SDK's events go to this callback, now and after a later setBleService. */
    public void setBleCallBack(BleService.BleCallBack callBack) {
        mCallBack = callBack;
        if (mBleService != null) {
            mBleService.setBleCallBack(callBack);
        }
    }

    /** Sends action locally with the address and, if any, the data bytes. */
    public void broadcast(String action, String address, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);
    }

    /** The actions MassagerPresenter handles. */
    public static IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECT_ERROR);
        filter.addAction(ACTION_CONNECT_TIMEOUT);
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        filter.addAction(ACTION_WRITE_DATA);
        return filter;
    }
}
