/*
 * Counts a massage session down in whole seconds with an Android CountDownTimer and keeps the
 * remaining seconds in `time`. start(int) writes the start wall-clock time to preferences, sets
 * `time` and builds a timer through initStart. pause cancels that timer and saves the remaining
 * milliseconds. resume builds a new timer from the last ticked `time`. Every timer refreshes
 * `time` on each tick and calls onEnd when it finishes, and stop calls onEnd directly. Clients
 * reach the instance through the CountDownBinder returned by onBind.
 */
package com.fendarel.massage.massager;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.util.TimeUtil;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

/**
 * Bound service that counts a massage session down in whole seconds. Each tick sends a sticky
 * event with code TYPE_MASSAGER_TIME carrying the remaining milliseconds, and the end sends code
 * TYPE_MASSAGER_END.
 */
public class CountDownService extends Service
{
    /**
     * The single active timer. Every path that builds a new one cancels and nulls the old one
     * first, so at most one timer ticks at a time.
     */
    private CountDownTimer countDownTimer;
    private CountDownBinder binder = new CountDownBinder();
    /**
     * Remaining seconds, starting at 20 * 60 = 1200. Each tick sets it to millisUntilFinished /
     * 1000, which truncates: 12,345 ms left gives 12.
     */
    private long time = 1200;
    private Runnable runnable;
    private long lastTime = 0;
    /**
     * Bound to the looper of the thread that builds the service. It reacts only to what == 0,
     * which the runnable from onCreate posts once a second.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
            {
                EventBusEvent busEvent = new EventBusEvent();
                busEvent.setCode(EventType.TYPE_MASSAGER_TIME);
                MyLogUtil.e("发送时间指令         "+time);
                busEvent.setData(endTime - System.currentTimeMillis());
                EventBusUtil.sendStickyEvent(busEvent);
                // The decrement comes before the check, so a count of 0 ends on the next message:
                // 1 becomes 0 and keeps going, then 0 becomes -1 and calls onEnd.
                time--;
                if (time < 0)
                {
                    onEnd();
                }
            }
        }
    };
    public void setStart(boolean start)
    {
        isStart = start;
    }

    public boolean isPause()
    {
        return isPause;
    }

    public void setPause(boolean pause)
    {
        isPause = pause;
    }

    /**
     * Twenty minutes, which is 1200 seconds.
     */
    public void start()
    {
        start(20 * 60);
    }

    private void initStart()
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // The 30 ms pad keeps millisUntilFinished / 1000 at the full count on the first tick. For
        // 1200 s the duration is 1,200,030 ms, so a few ms of delay still yields 1200 rather than
        // 1199.
        countDownTimer = new CountDownTimer(30 + time * 1000, 1000)
        {
            /**
             * Callback fired on regular interval.
             *
             * @param millisUntilFinished The amount of time until finished.
             */
            @Override
            public void onTick(long millisUntilFinished)
            {
                EventBusEvent busEvent = new EventBusEvent();
                busEvent.setCode(EventType.TYPE_MASSAGER_TIME);
                MyLogUtil.e("发送时间指令         "+millisUntilFinished+"    "+time);
                busEvent.setData(millisUntilFinished);
                EventBusUtil.sendStickyEvent(busEvent);
                // Updating `time` on every tick is what lets pause and resume carry on from the
                // latest second.
                isStart = true;
                time = millisUntilFinished / 1000;
            }

            /**
             * Callback fired when the time is up.
             */
            @Override
            public void onFinish()
            {
                // Nulling before onEnd means isStart() no longer sees a live timer and returns the
                // cleared flag.
                countDownTimer = null;
                onEnd();
            }
        }.start();
        // Set here as well as on each tick, so isStart() is true right after the call and before
        // the first tick arrives.
        isStart = true;
    }
    /**
     * Replaces any running countdown with one of s seconds. The start timestamp is written under
     * TimeUtil.getStartTimeKey() before the timer exists.
     */
    public void start(int s)
    {
        this.time = s ;
        PreferencesUtils.putLong(TimeUtil.getStartTimeKey(),System.currentTimeMillis());
        initStart();
    }
    private boolean isStart = false;
    private boolean isPause = false;
    /**
     * Saves the remaining time in milliseconds, to whole-second precision, under
     * "MASSAGER_PAUSE_TIME". It does not call onEnd, so isStart stays true while paused.
     */
    public void pause()
    {
        isPause = true;
        PreferencesUtils.putLong("MASSAGER_PAUSE_TIME",time * 1000);
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    /**
     * Restarts from the in-memory `time`, not from the saved preference, and writes no new start
     * timestamp. Calling it without a pause restarts from the current second.
     */
    public void resume()
    {
        isPause = false;
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Same 30 ms pad as in initStart. With time 0 the timer lasts just 30 ms before onFinish.
        countDownTimer = new CountDownTimer(time * 1000 + 30, 1000)
        {
            /**
             * Callback fired on regular interval.
             *
             * @param millisUntilFinished The amount of time until finished.
             */
            @Override
            public void onTick(long millisUntilFinished)
            {
                EventBusEvent busEvent = new EventBusEvent();
                busEvent.setCode(EventType.TYPE_MASSAGER_TIME);
                MyLogUtil.e("发送时间指令         "+millisUntilFinished+"    "+time);
                busEvent.setData(millisUntilFinished);
                EventBusUtil.sendStickyEvent(busEvent);
                isStart = true;
                time = millisUntilFinished / 1000;
            }

            /**
             * Callback fired when the time is up.
             */
            @Override
            public void onFinish()
            {
                countDownTimer = null;
                onEnd();
            }
        }.start();
    }
    private long startTime = 0;
    private long endTime = 0;

    /**
     * Reports task "3" as finished. Every result is only logged, and a network error also shows a
     * toast.
     */
    private void onMassageComplete(){
        LogUtil.save("","按摩满20分钟","当前剩余时间" + time);
        HttpService.getInstance().redTaskFinish("3", new NetworkCallback()
        {
            @Override
            public void onResponse(Object response,final ResponseCommonParamsBean mResponseBean)
            {
                LogUtil.save("","按摩满20分钟--接口返回成功","当前剩余时间" + time);
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean mResponseBean)
            {
                LogUtil.save("","按摩满20分钟--接口返回失败","当前剩余时间" + time);
            }

            @Override
            public void onErrorNetwork(String errorMessage)
            {
                LogUtil.save("","按摩满20分钟--接口返回   网络错误，请重试","当前剩余时间" + time);
                ToastUtils.show("网络错误，请重试");
            }
        });
    }

    /**
     * The end event is sent before the timer is cancelled. Cancelling stops the timer's later
     * callbacks, so its onFinish does not send a second end event.
     */
    public void stop()
    {
        MyLogUtil.e("服务停止");
        isStart = false;
        onEnd();
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    /**
     * A live timer forces the flag to true. Otherwise the flag is returned as ticks and onEnd last
     * left it.
     */
    public boolean isStart()
    {
        if (countDownTimer != null)
        {
            isStart = true;
        }
        return isStart;
    }
    /**
     * Shared by the timers' onFinish, stop and the handler. It uses sendEvent, not the
     * sendStickyEvent used for the time updates.
     */
    private void onEnd()
    {
        isStart = false;
        EventBusEvent event = new EventBusEvent(EventType.TYPE_MASSAGER_END);
        MyLogUtil.e("发送结束指令");
        EventBusUtil.sendEvent(event);
    }

    /**
     * Gives clients in the same process the service object itself. getService is package-private,
     * so only this package can call it.
     */
    public class CountDownBinder extends Binder
    {
        CountDownService getService()
        {
            return CountDownService.this;
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags)
    {
        return super.bindService(service, conn, flags);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * After the system kills and recreates the service, its fields start fresh, so no countdown
     * carries over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    /**
     * A countdown still running when the service goes away is cancelled with it.
     */
    @Override
    public void onDestroy()
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Each run posts what 0 and then re-posts itself 1000 ms later, so it repeats until it is
        // removed from mHandler.
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                mHandler.sendEmptyMessage(0);
                mHandler.postDelayed(this,1000);
            }
        };
    }
}
