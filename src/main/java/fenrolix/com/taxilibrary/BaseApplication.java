/*
 * Application subclass that sets up shared helpers and a Volley request queue at startup, and
 * turns system broadcasts into Notify events. onCreate stores itself in the static field, runs
 * initUtils, which also records the starting connectivity, and then creates the queue. The network
 * and repeat receivers are registered only when their register methods are called. networkChange
 * compares each new reading with the stored networkState to decide which event to send.
 */
package fenrolix.com.taxilibrary;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.observer.Notify;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.MyUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

/**
 * Application基类
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";
    /**
     * Assigned in onCreate, so any code reading it before the application is created sees null.
     */
    public static BaseApplication baseApplication;
    public Context mContext;
    public  RequestQueue mQueue;
    private BroadcastReceiver repeatReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        baseApplication = this;

        initUtils();
        // Created after initUtils, so getQueue returns null until onCreate has finished.
        mQueue = Volley.newRequestQueue(getApplicationContext());
    }

    public static synchronized BaseApplication getInstance() {
        if (null == baseApplication) {
            baseApplication = new BaseApplication();
        }
        return baseApplication;
    }

    public RequestQueue getQueue(){
        return mQueue;
    }


    private void initUtils() {
        MyUtil.init(this);
        PreferencesUtils.init(this);
        ToastUtils.init(this);
        HttpService.getInstance().initContext(this);
        DeviceInfo.initContext(this);
        // Seeds networkState with the current connectivity, giving the first connectivity
        // broadcast a previous state to compare against.
        networkState = MyUtil.isNetworkConnected();

    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                networkChange();
            }
        }
    };

    /**
     * Call unRegisterNetworkReceiver only after this; Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void registerNetworkReceiver() {
        IntentFilter networkChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, networkChangeFilter);
    }

    public void unRegisterNetworkReceiver() {
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Every "action_repeat_time" broadcast is passed on as a SYSTEM_REPEAT_TIME change. Each call
     * builds a new receiver and stores it in repeatReceiver.
     */
    public void registerRepeatReceiver() {
        repeatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notify.getInstance().notifyChange("SYSTEM_REPEAT_TIME");
            }
        };
        IntentFilter filter = new IntentFilter("action_repeat_time");
        registerReceiver(repeatReceiver, filter);
    }



    public boolean networkState = false;

    /**
     * Worked cases: connected then disconnected sends SYSTEM_NETWORK_ERROR; disconnected then
     * still disconnected sends nothing; any connected reading sends SYSTEM_NETWORK_OK, even when
     * the previous state was also connected.
     */
    private void networkChange() {
        LogUtil.d(TAG, "network changed");
        boolean flag = MyUtil.isNetworkConnected();
        if (!flag && networkState) {
            Notify.getInstance().notifyChange("SYSTEM_NETWORK_ERROR");
        } else if (flag) {
            Notify.getInstance().notifyChange("SYSTEM_NETWORK_OK");
        }
        networkState = flag;
        LogUtil.sd(TAG, "current network = " + networkState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded by everything that runs afterwards.
        MultiDex.install(this);
    }
}
