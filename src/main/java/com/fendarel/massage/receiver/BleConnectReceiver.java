package com.fendarel.massage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendarel.massage.massager.MassagerContract;

/**
 * Relays LeProxy's broadcasts to the massager presenter. One instance; LeProxy registers it once,
 * when it first gets the SDK service (the broadcasts cannot come before that).
 */
public class BleConnectReceiver extends BroadcastReceiver {
    private static BleConnectReceiver sInstance;
    private MassagerContract.Presenter mPresenter;

    public static synchronized BleConnectReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new BleConnectReceiver();
        }
        return sInstance;
    }

    public void setPresent(MassagerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mPresenter != null) {
            mPresenter.onBlueToothConnect(intent);
        }
    }
}
