package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Stand-in for com.clj.fastble.BleManager (FastBle, not served by the project's registries):
 * the two members MassagerActivity calls, done through the real BluetoothAdapter.
 */
public class BleManager {

    public BleManager(Context context) {
    }

    /** True when the phone has an adapter; on the app's minimum API (21) an adapter speaks LE. */
    public boolean isSupportBle() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** Switches the adapter on if there is one and it is off. */
    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }
}
