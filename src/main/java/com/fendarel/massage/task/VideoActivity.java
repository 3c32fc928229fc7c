/*
 * Reads three extras on creation: the task id (0 when absent), a QR code address that Glide loads
 * into iv_qrcode, and a video path handed to the VideoView, which starts at once. Only a natural
 * end of playback fires the completion listener, which then calls reportFinish. Leaving the screen
 * earlier reports nothing.
 */
package com.fendarel.massage.task;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.fendarel.massage.R;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

/**
 * Plays a share task's video ("url") with its QR code ("qrcode") shown; when the video has played
 * to its end, the task ("id") is reported finished.
 */
public class VideoActivity extends Activity {

    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        id = getIntent().getIntExtra("id", 0);
        Glide.with(this).load(getIntent().getStringExtra("qrcode")).into((ImageView) findViewById(R.id.iv_qrcode));

        VideoView videoView = findViewById(R.id.video_view);
        // The listener is attached before setVideoPath and start, so no completion can slip past
        // it.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                reportFinish();
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("url"));
        videoView.start();
    }

    private void reportFinish() {
        // The id goes to the server as a string. Every outcome only shows a toast, and the screen
        // stays open.
        HttpService.getInstance().redTaskFinish("" + id, new NetworkCallback() {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean bean) {
                ToastUtils.show("任务完成");
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean bean) {
                // The server's error text is read from the response bean.
                ToastUtils.show(bean.getErrorStr());
            }

            @Override
            public void onErrorNetwork(String error) {
                ToastUtils.show("网络错误，请重试");
            }
        });
    }
}
