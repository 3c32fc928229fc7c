/*
 * Drives the program screens under Robolectric against a local BackendServer on a free port. The
 * screens covered are the position list and its hot tab, the paged hot program list, the DIY
 * composer and the use of a hot program. Each test points AccessLayerHost at that server, or at a
 * failing or unreachable host, and logs in through HttpService when it needs a token. It then
 * builds the activity and polls the main looper with waitFor until network callbacks have filled
 * the views. Results are read from started intents, sticky EventBus events, toasts and
 * preferences.
 */
package com.fendarel.massage.massager.program;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.bean.PositionBean;
import com.fendarel.massage.massager.MassagerActivity;
import com.fendarel.massage.massager.MassagerContract;
import com.fendarel.massage.massager.MassagerPresenter;
import com.fendarel.massage.massager.diy.DiyProgramActivity;
import com.fendarel.massage.massager.diy.EditProgramActivity;
import com.fendarel.massage.massager.hotprogram.HotProgramActivity;
import com.fendarel.massage.massager.model.DIYProgramBean;
import com.fendarel.massage.usercenter.my.usehelp.WebViewActivity;
import com.fendarel.massage.usercenter.register.SelectCountryActivity;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.google.android.material.tabs.TabLayout;
import com.hjq.permissions.Permission;
import com.sun.net.httpserver.HttpServer;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Program list, position pick, hot list paging, DIY compose and use (J7-J10, J23). */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    /**
     * One server per test, started on port 0 so the OS picks a free port, and stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start(0);
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + server.getPort());
        // Bluetooth is granted by default, so ProgramActivity's permission check passes;
        // deniedBluetoothClosesListAndWebPageLeavesOnBack overrides this with a denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.Group.BLUETOOTH);
        // diyComposeNeedsNameAndMinutes asserts that no sticky EventBusEvent exists before its
        // valid use, which holds only once stickies left by earlier tests are cleared here.
        EventBus.getDefault().removeAllStickyEvents();
        // The selection flag is static, and several tests assert it turns true after a pick, so it
        // must start false.
        MyApplication.setIsSelected(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 300 times, idling the main looper and then sleeping 20 ms, so about 6 s plus
     * callback work. The sleep lets HTTP threads deliver responses that the next idle runs. Fails
     * with "timed out" if done is still false after the loop.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void login() throws InterruptedException {
        // A one-element array lets the anonymous callback hand the token back to this method.
        final String[] token = new String[1];
        HttpService.getInstance().login("13800000005", "86", new NetworkCallback() {
            public void onResponse(Object data, ResponseCommonParamsBean b) {
                token[0] = JSON.parseObject(data.toString()).getString("token");
            }

            public void onErrorResponse(ResponseCommonParamsBean b) {
            }

            public void onErrorNetwork(String msg) {
            }
        });
        // The callback fires asynchronously, so waitFor polls until it has set the token.
        waitFor(() -> token[0] != null);
        // Stored under the app's token preference, so activities built afterwards send it with
        // their requests.
        PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, token[0]);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerview);
    }

    /**
     * Pops the oldest activity start recorded on the application. Each call consumes one intent,
     * so calls must follow the order in which the starts happened.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void clickRow(RecyclerView rv, int position) throws InterruptedException {
        // RecyclerView only has view holders for laid-out rows, so it scrolls first and waits
        // until the row is bound. Otherwise findViewHolderForAdapterPosition returns null.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void serverListFillsPositionsHotTabAndHelpLink() throws Exception {
        login();
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.tablayout);
        // Tab 1 lists hot plans; waiting for a non-empty adapter shows they loaded from the
        // server.
        tabs.getTabAt(1).select();
        waitFor(() -> list(a).getAdapter().getItemCount() > 0);
        // The info link opens WebViewActivity with a url on the configured host, so the help page
        // address follows setHttpHost.
        a.findViewById(R.id.tv_show_info).performClick();
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("http://127.0.0.1:" + server.getPort()));
        tabs.getTabAt(0).select();
        // Asserted without waiting, so the ten position rows must already be present when tab 0 is
        // selected again.
        assertEquals(10, list(a).getAdapter().getItemCount());
        // A hot plan opens the hot programs of its position.
        tabs.getTabAt(1).select();
        clickRow(list(a), 0);
        assertEquals(HotProgramActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void invalidTokenOpensLogin() throws Exception {
        PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, "");
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // The login screen is started from a network callback, so the test waits for the start
        // instead of checking right after setup.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SelectCountryActivity.class.getName(), next().getComponent().getClassName());
        // A refused token leaves the list empty; unlike the server-error case below, it does not
        // fall back to the local list.
        assertEquals(0, list(a).getAdapter().getItemCount());
    }

    @Test
    public void serverErrorAndUnreachableFallBackToLocalList() throws Exception {
        // Answers every path with HTTP 200 but a body code of -1, so the request succeeds on the
        // wire and fails in the response.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            byte[] body = "{\"code\":-1,\"errorStr\":\"down\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + failing.getAddress().getPort());
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // The list still reaches ten rows from the local fallback, and a server-side error code
        // shows no toast.
        waitFor(() -> list(a).getAdapter().getItemCount() == 10);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Stopping this server leaves the host pointing at a closed port, turning the next load
        // into a network failure.
        failing.stop(0);

        ProgramActivity b = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        waitFor(() -> list(b).getAdapter().getItemCount() == 10);
        // A network failure falls back to the same ten rows but does toast the network error text.
        assertEquals(b.getString(R.string.text_err_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedBluetoothClosesListAndWebPageLeavesOnBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Permission.Group.BLUETOOTH);
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One PERMISSION_DENIED entry per bluetooth permission, matching the array passed below.
        int[] denied = new int[Permission.Group.BLUETOOTH.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // No system dialog appears under Robolectric, so the denial is delivered by calling the
        // result method of the fragment found under the XXPermissions tag. The activity must
        // finish in response.
        a.getFragmentManager().findFragmentByTag("XXPermissions").onRequestPermissionsResult(0, Permission.Group.BLUETOOTH, denied);
        assertTrue(a.isFinishing());

        // Title comes from the name extra and the page from the url extra; the shadow WebView only
        // records the URL, so port 1 is never contacted.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("name", "Help").putExtra("url", "http://127.0.0.1:1/help.html");
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, in).setup().get();
        assertEquals("Help", ((TextView) w.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://127.0.0.1:1/help.html", shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
        // The back icon in the title bar finishes the page.
        w.findViewById(R.id.iv_title_back).performClick();
        assertTrue(w.isFinishing());
    }

    @Test
    public void tapOnPositionSelectsItForMassager() throws Exception {
        login();
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // Position rows load after login; ten are expected before the pick.
        waitFor(() -> list(a).getAdapter().getItemCount() == 10);
        // Adapter position 4 holds the position whose bean id is 5, as asserted below.
        clickRow(list(a), 4);
        // The pick is posted as a sticky event, so it is still readable here after the post.
        EventBusEvent e = EventBus.getDefault().getStickyEvent(EventBusEvent.class);
        assertEquals(EventType.TYPE_MASSAGE_PROGRAM, e.getCode());
        PositionBean p = (PositionBean) e.getData();
        assertEquals(5, p.getId());
        // refId must be positive and differ from the id, so the two fields are not the same value.
        assertTrue(p.getRefId() > 0 && p.getRefId() != 5);
        assertTrue(MyApplication.isSelected());
        // A pick also sets the boolean preference MASSAGE_USE_1 and opens MassagerActivity.
        assertTrue(PreferencesUtils.getBoolean("MASSAGE_USE_1", false));
        assertEquals(MassagerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void hotListPagesRefreshesAndShowsFooter() throws Exception {
        login();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), HotProgramActivity.class).putExtra("POSITION", "1");
        HotProgramActivity a = Robolectric.buildActivity(HotProgramActivity.class, in).setup().get();
        RecyclerView rv = list(a);
        // 21 items are the 20 programs of page 1 plus the footer row at the end, whose text says
        // more is loading.
        waitFor(() -> rv.getAdapter().getItemCount() == 21);
        assertEquals(a.getString(R.string.loding), footer(rv).getText().toString());
        loadMore(rv);
        // Page 2 adds 3 programs, so 20 + 3 + footer is 24. A page shorter than 20 switches the
        // footer to no more data.
        waitFor(() -> rv.getAdapter().getItemCount() == 24);
        assertEquals(a.getString(R.string.no_more_data), footer(rv).getText().toString());
        // A further load after the last page; the refresh below must still bring the list back to
        // page 1 alone.
        loadMore(rv);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly plays a pull-to-refresh without a touch gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.refresh_layout))).onRefresh();
        // Refresh replaces the list with page 1, so 24 drops back to 21 and the footer reads
        // loading again.
        waitFor(() -> rv.getAdapter().getItemCount() == 21);
        assertEquals(a.getString(R.string.loding), footer(rv).getText().toString());
    }

    @Test
    public void hotListErrorsStopTheSpinnerAndRetryTheSamePage() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), HotProgramActivity.class).putExtra("POSITION", "1");
        // Built before login, so the server refuses the request and its token message is toasted.
        HotProgramActivity refused = Robolectric.buildActivity(HotProgramActivity.class, in).setup().get();
        SwipeRefreshLayout spinner = refused.findViewById(R.id.refresh_layout);
        // The spinner must stop on an error response, not only on success.
        waitFor(() -> !spinner.isRefreshing());
        assertEquals("token invalid, please log in", ShadowToast.getTextOfLatestToast());

        login();
        String host = "127.0.0.1:" + server.getPort();
        // Nothing listens on localhost port 1, so the first load fails at the network level.
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:1");
        HotProgramActivity a = Robolectric.buildActivity(HotProgramActivity.class, in).setup().get();
        SwipeRefreshLayout refresh = a.findViewById(R.id.refresh_layout);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(a.getString(R.string.text_err_net), ShadowToast.getTextOfLatestToast());
        // The real host is restored before refreshing, so the retry succeeds and loads page 1.
        AccessLayerHost.getInstance().setHttpHost(host);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        RecyclerView rv = list(a);
        waitFor(() -> rv.getAdapter().getItemCount() == 21);
        // The next load-more fails at the network level; the page counter must not advance on that
        // failure.
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:1");
        ShadowToast.reset();
        loadMore(rv);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // With the host back, loading more must request page 2 again, giving 21 + 3 = 24 items.
        AccessLayerHost.getInstance().setHttpHost(host);
        loadMore(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 24); // page 2, not the page after it
    }

    private static TextView footer(RecyclerView rv) throws InterruptedException {
        // The footer is always the last adapter item, so it scrolls there and returns the footer's
        // tips text.
        int last = rv.getAdapter().getItemCount() - 1;
        rv.scrollToPosition(last);
        waitFor(() -> rv.findViewHolderForAdapterPosition(last) != null);
        return rv.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.tv_tips);
    }

    /** Stops a drag with the footer in view, as the user does. */
    private static void loadMore(RecyclerView rv) throws Exception {
        // Brings the footer into view first, so the scroll listener sees the last row as visible.
        footer(rv);
        // setScrollState is private and returns early when the state does not change. The drag is
        // therefore entered before idling, so listeners get an idle transition.
        Method m = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        m.setAccessible(true);
        m.invoke(rv, RecyclerView.SCROLL_STATE_DRAGGING);
        m.invoke(rv, RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void diyComposeNeedsNameAndMinutes() throws Exception {
        DiyProgramActivity a = Robolectric.buildActivity(DiyProgramActivity.class).setup().get();
        // With an empty name, use fails on the name check first.
        a.findViewById(R.id.tv_use).performClick();
        assertEquals(a.getString(R.string.diy_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_name)).setText("Mine");
        ((Spinner) a.findViewById(R.id.sp_position)).setSelection(4);
        // After one add, rows 0 and 1 exist, so the composer starts with one step row.
        a.findViewById(R.id.tv_add_step).performClick();
        android.view.ViewGroup steps = a.findViewById(R.id.ll_steps);
        ((EditText) steps.getChildAt(0).findViewById(R.id.et_min)).setText("5");
        // Row 1 has no minutes yet, so use is refused with the minutes toast and nothing is
        // posted.
        a.findViewById(R.id.tv_use).performClick();
        assertEquals(a.getString(R.string.diy_min_empty), ShadowToast.getTextOfLatestToast());
        assertNull(EventBus.getDefault().getStickyEvent(EventBusEvent.class));
        ((Spinner) steps.getChildAt(1).findViewById(R.id.sp_mode)).setSelection(2);
        ((EditText) steps.getChildAt(1).findViewById(R.id.et_min)).setText("10");
        a.findViewById(R.id.tv_use).performClick();
        DIYProgramBean bean = (DIYProgramBean) EventBus.getDefault().getStickyEvent(EventBusEvent.class).getData();
        assertEquals("5", bean.getBuwei());
        assertEquals(3, bean.getInfos().get(1).getMode());
        // Minutes 5 and 10 across the two steps sum to 15.
        assertEquals(15, bean.getInfos().get(0).getMin() + bean.getInfos().get(1).getMin());
        // A valid use marks a program selected and opens MassagerActivity.
        assertTrue(MyApplication.isSelected());
        assertEquals(MassagerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void hotProgramUseIsCountedOnServer() throws Exception {
        login();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), HotProgramActivity.class).putExtra("POSITION", "2");
        HotProgramActivity hot = Robolectric.buildActivity(HotProgramActivity.class, in).setup().get();
        // Position 2 has three hot programs, so four items with the footer.
        waitFor(() -> list(hot).getAdapter().getItemCount() == 4);
        clickRow(list(hot), 2);
        // Clicking row 2 starts EditProgramActivity, rebuilt here from that started intent so its
        // use button can be pressed.
        EditProgramActivity edit = Robolectric.buildActivity(EditProgramActivity.class, next()).setup().get();
        edit.findViewById(R.id.tv_use).performClick();
        DIYProgramBean used = (DIYProgramBean) EventBus.getDefault().getStickyEvent(EventBusEvent.class).getData();
        // The posted bean is the program shown on the edit screen.
        assertEquals(used.getName(), ((TextView) edit.findViewById(R.id.tv_program_name)).getText().toString());
        // The massager screen counts the use through its presenter when the program starts.
        MassagerContract.View view = (MassagerContract.View) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MassagerContract.View.class}, (p, m, args) -> null);
        // Reports one use of this program to the server.
        new MassagerPresenter(view).diyAdd(used.getId());
        // Expected label is the text_hot string followed by the old count plus one; a count of 7,
        // for example, must show text_hot + "8".
        String want = edit.getString(R.string.text_hot) + (used.getCount() + 1);
        String seen = null;
        // The count update reaches the server asynchronously. The loop therefore builds up to ten
        // fresh HotProgramActivity instances and reads row 2's hot number from each until it
        // matches.
        for (int i = 0; i < 10 && !want.equals(seen); i++) {
            RecyclerView rv = list(Robolectric.buildActivity(HotProgramActivity.class, in).setup().get());
            waitFor(() -> rv.getAdapter().getItemCount() == 4);
            rv.scrollToPosition(2);
            waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null);
            seen = ((TextView) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_hot_num)).getText().toString();
        }
        assertEquals(want, seen);
    }
}
