/*
 * Checks whether Bluetooth can be used now and, if it is off, asks the user to turn it on.
 * checkBtEnable returns true only when an adapter exists and is enabled. On a device with no
 * adapter it also shows a toast and finishes the calling activity, so callers should stop on
 * false.
 */
package com.fendarel.massage.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

/**
 * bluetooth工具类
 */
public class BluetoothUtil {

    /**
     * 请求开启bluetooth标识
     */
    public static final int REQUEST_ENABLE_BT = 1010;
    /**
     * 判断bluetooth是否可用
     */
    public static boolean checkBtEnable(Activity activity) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // The enable dialog is shown only when Bluetooth is off. Its result comes back in
            // onActivityResult with REQUEST_ENABLE_BT.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return false;
            } else {
                return true;
            }
        } else {
            // With no adapter the device has no Bluetooth; the calling activity is finished here,
            // so the caller must not keep using it after this false.
            ToastUtils.show("你的手机不支持蓝牙");
            activity.finish();
            return false;
        }
    }
}
