/*
 * Tests the red-bag task popup, the video popup, WeChat share results and VideoActivity against a
 * local BackendServer. Each test logs a phone in through open, which saves the token and shows
 * RedBagPopupWindow over a bare Activity. Rows are then driven by binding them through the popup's
 * adapter and pressing their buttons. Task state on the server is read back through state, and
 * await idles the main looper between short sleeps so HTTP callbacks can land. The accounts' tasks
 * differ by phone number, as each test's assertions show.
 */
package com.fendarel.massage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.fendarel.massage.R;
import com.ble.ble.BleService;
import com.fendarel.massage.massager.CountDownService;
import com.fendarel.massage.massager.MassagerActivity;
import com.fendarel.massage.massager.program.ProgramActivity;
import com.fendarel.massage.service.MyBleService;
import com.fendarel.massage.service.VoiceService;
import com.fendarel.massage.task.VideoActivity;
import com.fendarel.massage.usercenter.my.usehelp.WebViewActivity;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.TimeUtil;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;
import com.fendarel.massage.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.BaseApplication;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;
import server.BackendServer;

/** Red-bag task popup, video popup, WeChat share result and VideoActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class RedbagTest {
    private BackendServer server;
    private Activity activity;
    /**
     * Set by open; a test that calls open twice replaces it with a new popup on the same activity.
     */
    private RedBagPopupWindow popup;

    @Before
    public void setUp() {
        server = BackendServer.start(0);
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + server.getPort());
        // A plain Activity hosts both popups; its window's decor view anchors showAtLocation.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until cond holds (4 s at most). */
    private static void await(Callable<Boolean> cond) throws Exception {
        // Sleeps before each idle, so a response from the server thread is queued before the
        // looper runs.
        for (int i = 0; i < 400 && !cond.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", cond.call());
    }

    /** Logs the phone in (saving its token) and opens the popup with its list loaded. */
    private void open(String phone) throws Exception {
        final String[] data = new String[1];
        // Only the response text is captured; the error callbacks inherited from Cb do nothing, so
        // a failed login ends in await's timeout.
        HttpService.getInstance().login(phone, "86", new Cb() {
            @Override
            public void onResponse(Object d, ResponseCommonParamsBean b) {
                data[0] = d.toString();
            }
        });
        await(() -> data[0] != null);
        PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, JSON.parseObject(data[0]).getString("token"));
        popup = new RedBagPopupWindow(activity);
        // The popup is shown before initData, which loads the task list for the token saved above.
        popup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        popup.initData();
    }

    /** Binds list row i as the popup's adapter does. */
    private DailyTaskView row(int i) {
        RecyclerView rv = popup.getContentView().findViewById(R.id.recyclerview);
        CommonAdapter adapter = (CommonAdapter) rv.getAdapter();
        // A fresh holder is created and bound outside layout, so a row can be inspected whether or
        // not it is on screen.
        ViewHolder holder = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(holder, i);
        return holder.getView(R.id.dtv);
    }

    private String label(int i) {
        // Child 2 of the row's DailyTaskView is its action button; child 0 is the title text read
        // in the first test.
        return ((Button) row(i).getChildAt(2)).getText().toString();
    }

    private void press(int i) {
        row(i).getChildAt(2).performClick();
    }

    private int rows() {
        return ((RecyclerView) popup.getContentView().findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    /** Today's state of a task on the server. */
    private static int state(int id) throws Exception {
        // Fetches the whole list again and returns the state of the matching id, throwing if the
        // id is missing. The tests see 0 before completion, 1 once completed and 2 once claimed.
        final String[] data = new String[1];
        HttpService.getInstance().getRedTaskList(new Cb() {
            @Override
            public void onResponse(Object d, ResponseCommonParamsBean b) {
                data[0] = d.toString();
            }
        });
        await(() -> data[0] != null);
        for (Object t : JSON.parseObject(data[0]).getJSONArray("returnList")) {
            if (((com.alibaba.fastjson.JSONObject) t).getIntValue("id") == id) {
                return ((com.alibaba.fastjson.JSONObject) t).getIntValue("state");
            }
        }
        throw new AssertionError("no task " + id);
    }

    @Test
    public void listShownMassageGoOpensProgramsHelpOpensWebPage() throws Exception {
        open("13800000001");
        // This account has three tasks; row 1 is the 20-minute massage task.
        await(() -> rows() == 3);
        assertEquals("按摩满20分钟", ((TextView) row(1).getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.task_go), label(1));
        popup.getContentView().findViewById(R.id.tv_help).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Go on the massage task opens ProgramActivity and closes the popup.
        press(1);
        assertEquals(ProgramActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(popup.isShowing());
    }

    @Test
    public void shareGoWithVideoLinkOpensVideoActivity() throws Exception {
        // For this account the share task carries a video link, so Go opens VideoActivity with
        // task id 1 and that link.
        open("13800000088");
        await(() -> rows() == 3);
        press(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("id", 0));
        assertTrue(next.getStringExtra("url").endsWith("share_video.mp4"));
    }

    @Test
    public void shareGoWithoutVideoLinkNeedsWeChat() throws Exception {
        open("13800000001");
        await(() -> rows() == 3);
        // This account's share task has no video link, so Go takes the WeChat route: the
        // check_wechat toast appears and no activity starts.
        press(0);
        assertEquals(activity.getString(R.string.check_wechat), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void claimReloadsListAndRowIsThenDone() throws Exception {
        open("13800000001");
        await(() -> rows() == 3);
        // Marks task 1 complete on the server directly and waits for state 1 before reloading the
        // popup, so the reload sees it.
        HttpService.getInstance().redTaskFinish("1", new Cb());
        await(() -> state(1) == 1);
        popup.initData();
        await(() -> label(0).equals(activity.getString(R.string.task_claim)));
        // Claiming switches the button to done and the server state to 2; pressing it again only
        // toasts.
        press(0);
        await(() -> label(0).equals(activity.getString(R.string.task_done)));
        assertEquals(2, state(1));
        press(0);
        assertEquals("已完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notFollowingShowsHelpNotWeChatCloses() throws Exception {
        open("13800000043");
        // For this account the popup shows the help panel and hides the task list.
        View help = popup.getContentView().findViewById(R.id.ll_help);
        await(() -> help.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.ll_root).getVisibility());
        // A second account opens a new popup, which closes by itself.
        open("13800000045");
        await(() -> !popup.isShowing());
    }

    @Test
    public void shareResultReachesBothPopups() throws Exception {
        open("13800000001");
        await(() -> rows() == 3);
        VideoPopupWindow video = new VideoPopupWindow(activity);
        // Both popups register for the share result on the activity, so one onResp must reach each
        // of them.
        popup.registerReceiver(activity);
        video.registerReceiver(activity);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // A successful share toasts success and the red-bag message, and the server marks task 4
        // as claimed (state 2).
        entry.onResp(resp);
        await(() -> ShadowToast.showedToast("分享成功") && ShadowToast.showedToast("红包已发出，请耐心等待"));
        assertEquals(2, state(4));
        // A second success the same day gets the already-claimed toast instead.
        entry.onResp(resp);
        await(() -> ShadowToast.showedToast("今日红包已领取"));
        // A cancelled share only toasts the cancel text.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoCountdownStopsWhenThePopupCloses() throws Exception {
        VideoPopupWindow video = new VideoPopupWindow(activity);
        video.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        // Registers 65000 ms of media under the data source "clip", so prepare succeeds under
        // ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        VideoView view = video.getContentView().findViewById(R.id.video_view);
        // The prepared callback shows the length as mm:ss: 65000 ms is 65 s, which reads 01:05.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        TextView time = video.getContentView().findViewById(R.id.tv_time);
        assertEquals("01:05", time.getText().toString());
        // After dismiss, three seconds of looper time leave the text unchanged, so the countdown
        // no longer ticks.
        video.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("01:05", time.getText().toString());
    }

    @Test
    public void videoActivityReportsTaskAtTheEnd() throws Exception {
        open("13800000088");
        Intent intent = new Intent(activity, VideoActivity.class).putExtra("id", 1)
                .putExtra("url", "http://127.0.0.1:" + server.getPort() + "/files/share_video.mp4")
                .putExtra("qrcode", "http://127.0.0.1:" + server.getPort() + "/files/qrcode.png");
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The task is still incomplete before the video ends.
        assertEquals(0, state(1));
        VideoView videoView = a.findViewById(R.id.video_view);
        // Completion is fired with a null player; the server state must then move from 0 to 1.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        await(() -> ShadowToast.showedToast("任务完成"));
        assertEquals(1, state(1));
    }

    @Test
    @Config(application = com.fendarel.massage.MyApplication.class)
    public void massageTaskCompletesAfter18Min22SOfUse() throws Exception {
        open("13800000001");
        Application app = RuntimeEnvironment.getApplication();
        // MassagerActivity binds these four services; each bind intent is answered with the binder
        // of a service set up by Robolectric.
        for (Class<? extends Service> c : Arrays.asList(BleService.class, MyBleService.class, CountDownService.class, VoiceService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
                    new ComponentName(app, c), Robolectric.setupService(c).onBind(null));
        }
        // language is static on MyApplication, so it is set before the activity is built.
        com.fendarel.massage.MyApplication.language = 1;
        Robolectric.buildActivity(MassagerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        long now = System.currentTimeMillis();
        // Start time one minute ago and zero use, so one TYPE_MASSAGER_TIME event adds at least
        // 60000 ms of use.
        PreferencesUtils.putLong(TimeUtil.getStartTimeKey(), now - 60_000);
        PreferencesUtils.putLong(TimeUtil.getUseTimeKey(), 0);
        EventBusUtil.sendEvent(new EventBusEvent(EventType.TYPE_MASSAGER_TIME, 2000L));
        assertTrue(PreferencesUtils.getLong(TimeUtil.getUseTimeKey(), 0) >= 60_000);
        // One minute of use does not complete task 3.
        assertEquals(0, state(3));
        // (18 * 60 + 22) * 1000 is 1102000 ms, and one minute less is 1042000 ms; the next event
        // must lift the total to the threshold.
        PreferencesUtils.putLong(TimeUtil.getUseTimeKey(), (18 * 60 + 22) * 1000 - 60_000);
        EventBusUtil.sendEvent(new EventBusEvent(EventType.TYPE_MASSAGER_TIME, 2000L));
        await(() -> state(3) == 1);
        // Reaching the threshold completes task 3 and resets the stored use time to 0.
        assertEquals(0, PreferencesUtils.getLong(TimeUtil.getUseTimeKey(), -1));
    }

    /** A raw callback; tests override what they read. */
    static class Cb extends NetworkCallback {
        @Override
        public void onResponse(Object data, ResponseCommonParamsBean bean) {
        }

        @Override
        public void onErrorResponse(ResponseCommonParamsBean bean) {
        }

        @Override
        public void onErrorNetwork(String msg) {
        }
    }
}
