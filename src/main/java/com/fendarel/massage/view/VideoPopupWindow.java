/*
 * Plays one fixed online video in a full-screen popup, counts the remaining play time down on
 * screen, and near the end shows a button that shares the video through the WeChat open SDK. The
 * constructor inflates the layout, binds the views, registers the SDK and starts loading, in that
 * order, because loading already touches the bound views. Once the player is prepared, a
 * one-second task sends message 0 to the handler, which redraws the remaining time; dismissing the
 * popup stops that task. Share results arrive as broadcasts once the caller has registered the
 * receiver, and a successful share reports the task to the server, which may then send a red
 * packet.
 */
package com.fendarel.massage.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendarel.massage.R;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.util.share.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介：视频播放  并分享视频
 */
public class VideoPopupWindow extends PopupWindow {
    private View mRootView;
    private VideoView mVideoView;
    private TextView mTvTime;
    private TextView mTvGo;
    Bitmap bmp =  null;
    private Context mContext;
    private final static int THUMB_SIZE = 150;
    private int amId = 0;
    String url ="https://video.example/video/f9bf08d29af70e50ba8bcaa264617964.mp4";
    private IWXAPI wxApi;
    private Runnable mRunnable;
    /**
     * Bound to the looper of the thread that builds the popup, so the countdown updates views on
     * that thread. Remaining time is duration minus position: 30000 - 12400 = 17600 ms shows
     * "00:17", while 30000 - 29500 = 500 ms is at most 1000, so it shows "00:00" and reveals the
     * share button.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==0){
                int time = mVideoView.getDuration() - mVideoView.getCurrentPosition();
                if (time>1000){
                    mTvTime.setText(getFormatTime(time));
                }else{
                    mTvTime.setText("00:00");
                    mTvGo.setVisibility(View.VISIBLE);
                }

            }
        }
    };

    public VideoPopupWindow(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    private void init() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.popup_video, null);
        //加载动画
        setAnimationStyle(android.R.style.Animation_Dialog);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setContentView(mRootView);
        // A non-null background is what lets PopupWindow close itself on an outside touch or the
        // back key together with the focusable and outside-touchable flags above.
        setBackgroundDrawable(new BitmapDrawable());
        initView();
        initWX();
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // The countdown ends with the popup; onPrepared posts it again on the next show.
                mHandler.removeCallbacks(mRunnable);
            }
        });
        // Must run after initView, because initVideo hides mTvGo and configures mVideoView, which
        // would still be null otherwise.
        initData();
    }

    /**
     * 创建倒计时轮询任务并加载视频
     */
    public void initData() {
        // Reposts itself every second after its first run, until the popup is dismissed. It is
        // first posted only from onPrepared.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
                mHandler.postDelayed(this, 1000);
            }
        };
        //开始加载视频
        initVideo(url);

    }


    /**
     * Only sets listeners and the path; playback and the countdown begin in onPrepared once the
     * stream is ready, so a URL that never prepares leaves the time text and the share button
     * untouched.
     */
    private void initVideo(String url) {
        MyLogUtil.e("加载视频");
        mTvGo.setVisibility(View.GONE);
        //设置视频路径
        mVideoView.setVideoPath(url);
        //视频结束监听
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                MyLogUtil.e("  视频播放完成");
            }
        });

        //视频加载完成准备播放
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int duration = mp.getDuration();
                MyLogUtil.e(duration+"  视频总时长");
                mTvTime.setText(getFormatTime(duration));
                // The first tick comes one second after playback starts, so the full duration set
                // just above stays visible for that second.
                mHandler.postDelayed(mRunnable, 1000);
                mVideoView.start();
                mTvGo.setVisibility(View.GONE);
            }
        });
        //监听错误
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
               MyLogUtil.e("  视频错误"+what+"    "+extra);
                // Returning false leaves the error unhandled here, so VideoView goes on with its
                // own default error handling.
                return false;
            }
        });
    }

    /*
    * 获取时间格式 00:00
    * */

    private String getFormatTime(int time) {
        int second = (time / 1000) % 60;
        int mu = (time / 1000) / 60;
        return (mu < 10 ? "0" + mu : mu) + ":" + (second < 10 ? "0" + second : second);
    }

    /**
     * 定义一个BroadcastReceiver 广播
     */
    BroadcastReceiver wxReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Action_WX_OK")) onShareVideoComplete();
        }
    };

    private IntentFilter initFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Action_WX_OK");
        filter.addAction("Action_WX_CANCEL");
        filter.addAction("Action_WX_DENIED");
        return filter;
    }

    /**
     * The popup does not register itself; the owner must call this to get share results and pair
     * it with unRegisterRecericver on the same context, since unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    public void registerReceiver(Context context) {
        context.registerReceiver(wxReceive, initFilter());
    }

    public void unRegisterRecericver(Context context) {
        context.unregisterReceiver(wxReceive);
    }

    private void initWX() {
        wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    private void initView() {
        mVideoView = mRootView.findViewById(R.id.video_view);
        mTvTime = mRootView.findViewById(R.id.tv_time);
        mTvGo = mRootView.findViewById(R.id.tv_go);
        mTvGo.setVisibility(View.GONE);
        mTvGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only appears once the countdown reaches its last second, so sharing
                // is offered only after the video has been watched to the end.
                shareWeCath(true, url);
            }
        });
        // The root view fills the screen, so a tap on it closes the popup, and the dismiss
        // listener then stops the countdown.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The only caller passes true, so the share goes to the timeline scene rather than a chat
     * session.
     */
    private void shareWeCath(boolean isTimeline, String url) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = url;
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = "看视频送红包啦";
        msg.description = "看视频送红包啦";
        msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_logo), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // The result only says whether the request was handed to the SDK; the share outcome comes
        // back later as one of the broadcasts in initFilter.
        boolean sent = wxApi.sendReq(req);
        MyLogUtil.e("WXEntryActivity微信分享" + sent);
    }

    private String buildTransaction(String type) {
        // Prefixes the current time in milliseconds with the type, e.g. "video" at 42 ms gives
        // "video42", so each request carries a distinct transaction id.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    public void onShareVideoComplete() {
        // The popup is dismissed after any successful response, even when parsing the JSON fails.
        // For an error response, code -45 also closes it, -43 only shows a toast, and other codes
        // leave it open.
        HttpService.getInstance().videoTaskFinish("4", new NetworkCallback() {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean mResponseCommonParamsBean) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // A "moneyStatus" of "0" leads on to a red packet request through
                    // onMassageComplete; any other value only shows a toast.
                    if (jsonObject.getString("moneyStatus").equals("0")) {
                        onMassageComplete();
                    } else {
                        ToastUtils.show("今日红包已领取");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismiss();
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean mResponseCommonParamsBean) {
                if (mResponseCommonParamsBean.getCode() == -43) {
                    ToastUtils.show("请先关注示例品牌公众号才能获取红包");
                } else if (mResponseCommonParamsBean.getCode() == -45) {
                    ToastUtils.show("非微信登录，请使用微信登录才能使用红包功能");
                    VideoPopupWindow.this.dismiss();
                }
            }

            @Override
            public void onErrorNetwork(String cause) {
                ToastUtils.show("网络错误，请重试");
            }
        });
    }

    public void onMassageComplete() {
        // Started only after the task report succeeds; an error response here shows nothing to the
        // user.
        HttpService.getInstance().sendRedPack("4", new NetworkCallback() {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean mResponseCommonParamsBean) {
                ToastUtils.show("红包已发出，请耐心等待");
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean mResponseCommonParamsBean) {

            }

            @Override
            public void onErrorNetwork(String cause) {
                ToastUtils.show("网络错误，请重试");
            }
        });
    }
}
