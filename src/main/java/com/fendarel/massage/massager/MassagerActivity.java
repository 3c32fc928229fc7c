/*
 * Hosts MassagerFragment4, builds a MassagerPresenter for it and keeps Bluetooth LE usable for the
 * massager screen. It starts BleService and binds it so LeProxy gets its binder, asks for location
 * and storage permissions, and sets up BleManager and ClientManager once Bluetooth is on. If the
 * adapter switches off, it resets the fragment and shows a dialog that either asks to re-enable
 * Bluetooth or closes the screen. The back key opens MainActivity instead of finishing. onDestroy
 * undoes the receiver and binding and stops VoiceService.
 */
package com.fendarel.massage.massager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ble.ble.BleService;
import com.clj.fastble.BleManager;
import com.fendarel.massage.MainActivity;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.service.ServiceUtils;
import com.fendarel.massage.service.VoiceService;
import com.fendarel.massage.util.BluetoothUtil;
import com.fendarel.massage.util.ClientManager;
import com.fendarel.massage.util.LeProxy;
import com.fendarel.massage.util.StatusBarUtil;

import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

public class MassagerActivity extends AppCompatActivity {
    public static final String TAG = "MassagerActivity";
    /**
     * onServiceDisconnected only logs. Nothing is cleared from LeProxy here.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LeProxy.getInstance().setBleService(service);
        }
    };
    private BleManager bleManager;
    private Context mContext;
    private Intent service;
    private MassagerFragment4 fragment;
    private BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A switch on a String throws NullPointerException for a null action. The filter only
            // admits ACTION_STATE_CHANGED.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default 0 matches none of the four state constants, so a missing extra
                    // falls through every case.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.e("----------------", "STATE_OFF");
                            if (fragment != null) {
                                fragment.initState();
                            }
                            // The dialog cannot be cancelled, so the user must choose: OK asks to
                            // enable Bluetooth again, and Cancel finishes the activity.
                            AlertDialog dialog = new AlertDialog.Builder(mContext)
                                    .setCancelable(false)
                                    .setTitle(getResources().getString(R.string.tips_title))
                                    .setMessage(getResources().getString(R.string.ble_close_tip))
                                    .setPositiveButton(
                                            getResources().getString(R.string.tips_sure),
                                            new DialogInterface
                                                    .OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // mContext is this activity, so the cast holds.
                                                    BluetoothUtil.checkBtEnable((Activity) mContext);
                                                }
                                            })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MassagerActivity.this.finish();
                                        }
                                    })
                                    .create();
                            dialog.show();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e("--------------", "STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("---------------", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("------------", "TURNING_ON");
                            break;
                    }
            }
        }
    };
    /**
     * Kept for the activity's lifetime. The fragment receives it through setPresenter, which the
     * presenter's constructor calls.
     */
    private MassagerContract.Presenter mMassagerPresenter;
    /**
     * True only when this activity made the bind call and it succeeded. onDestroy uses it to
     * decide whether to unbind.
     */
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massager);
        StatusBarUtil.setColor(this, getResources()
                .getColor(R.color.bg_massage_title));
        mContext = this;
        // A recreated activity gets its fragment back from the saved state; only a new one adds it.
        if (savedInstanceState != null) {
            fragment = (MassagerFragment4) getFragmentManager().findFragmentById(R.id.content);
        } else {
            fragment = new MassagerFragment4();
            getFragmentManager().beginTransaction()
                    .add(R.id.content, fragment).commit();
        }
        // The presenter's constructor registers itself with the fragment, so the fragment has a
        // presenter from here on.
        mMassagerPresenter = new MassagerPresenter(fragment);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(mBleReceiver, filter);
        // When checkBtEnable returns false, BLE setup waits for onActivityResult with
        // REQUEST_ENABLE_BT and RESULT_OK.
        if (BluetoothUtil.checkBtEnable(this)) {
            initBle();
        }
        // Starting and binding go through the application context, so onDestroy must unbind
        // through that same context.
        service = new Intent(MyApplication.getmContext(), BleService.class);
        // The running check matches the service by its class name string. Starting it means it
        // outlives this activity's binding.
        if (!ServiceUtils.isServiceWork(mContext, "com.ble.ble.BleService")) {
            MyApplication.getmContext().startService(service);
        }
        // Binds only while LeProxy has no binder. If LeProxy already has one, `bound` stays false
        // and onDestroy skips unbindService.
        if (LeProxy.getInstance().getmBleService() == null) {
            bound = MyApplication.getmContext().bindService(service,
                    mConnection,
                    BIND_AUTO_CREATE);
        }
        // If any one of the three permissions is missing, all three are requested under code
        // 30000.
        if (ContextCompat.checkSelfPermission(mContext, permission[0]) != PackageManager
                .PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext, permission[1]) != PackageManager
                        .PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext, permission[2]) != PackageManager
                        .PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permission, 30000);
        }
    }

    /**
     * Order matters: onRequestPermissionsResult checks only index 0, fine location.
     */
    String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 30000 acts. Because just grantResults[0] is read, granting fine location while
        // denying storage still starts VoiceService and runs initBle.
        if (requestCode == 30000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //申请成功，继续放行
                Intent intent = new Intent(mContext, VoiceService.class);
                MyApplication.getmContext().startService(intent);
                // initBle can run here as well as from onCreate, and each call builds a new
                // BleManager.
                initBle();
            }
        } else if (requestCode == 40000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        } else if (requestCode == 50000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        } else if (requestCode == 60000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBleReceiver);
        // The connection holds this activity, so it is released here. BleService was started as
        // well, so it keeps running and LeProxy keeps its binder.
        if (bound) {
            MyApplication.getmContext().unbindService(mConnection);
        }
        // VoiceService is stopped whether or not this activity started it.
        MyApplication.getmContext().stopService(new Intent(mContext, VoiceService.class));
        MyApplication.setIsSelected(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // RESULT_CANCELED closes the screen. RESULT_OK continues with BLE setup.
            case BluetoothUtil.REQUEST_ENABLE_BT:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_OK) {
                    initBle();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is consumed and MainActivity is opened instead of finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts MainActivity without calling finish, so this activity stays on the back stack.
     */
    public void onback() {
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Each call replaces bleManager with a new instance built on this activity.
     */
    private void initBle() {
        bleManager = new BleManager(mContext);
        // finish() only schedules closing, so without BLE the rest is skipped.
        if (!bleManager.isSupportBle()) {
            ToastUtils.showLong("您的手机不支持蓝牙4.0");
            finish();
            return;
        }
        // Runs only on devices that report BLE support, then initialises ClientManager with this
        // activity as context.
        bleManager.enableBluetooth();
        ClientManager.init(mContext);
    }
}
