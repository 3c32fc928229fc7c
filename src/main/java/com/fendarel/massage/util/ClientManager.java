package com.fendarel.massage.util;

import android.content.Context;

import com.ble.ble.BleService;

/**
 * Holds the app's Bluetooth client, whose stopSearch() ends a running device scan.
 */
public class ClientManager {
    private static Client sClient;

    public static void init(Context context) {
        getClient();
    }

    public static synchronized Client getClient() {
        if (sClient == null) {
            sClient = new Client();
        }
        return sClient;
    }

    /** The Bluetooth client: scans through the SDK service LeProxy holds. */
    public static class Client {
        /** Stops the running scan, if any; no SCAN_FAIL follows. */
        public void stopSearch() {
            BleService service = LeProxy.getInstance().getmBleService();
            if (service != null) {
                service.stopScan();
            }
        }
    }
}
