/*
 * Drives MainActivity and HomeActivity through clicks and key events against one local backend
 * shared by the class. The tests check started intents, toasts, dialogs, popups and stored
 * preferences. waitFor pumps the main looper until a condition holds, and next and clickForUri
 * read the intent a click started. Some tests change process-wide state, such as the backend.data
 * property, the default Locale or the login flag. Those that change the property or the locale put
 * it back in finally blocks.
 */
package com.fendarel.massage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendarel.massage.home.HomeActivity;
import com.fendarel.massage.massager.MassagerActivity;
import com.fendarel.massage.massager.program.ProgramActivity;
import com.fendarel.massage.usercenter.my.usehelp.WebViewActivity;
import com.fendarel.massage.usercenter.register.SelectCountryActivity;
import com.fendarel.massage.view.XieyiDialog;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Home: start, banner, routing, version check, back, privacy prompt, HomeActivity tabs, language. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        // The server starts once for the whole class, and port 0 lets it take any free port.
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // The host is reset before every test because offlineToastAndMassageGoesToPrograms points
        // it at a closed port. The shared AccessLayerHost instance would otherwise keep that
        // setting for later tests.
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + server.getPort());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of running posted main-looper work and sleeping 20 ms, about 10 s. This
        // lets answers from the server thread reach the UI. The final assert turns a condition
        // that never held into a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static MainActivity start() {
        // setup takes the activity through create, start, resume and visible. The extra idle runs
        // whatever those steps posted, such as the privacy popup.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * One back-key down event, reused by every test that presses back.
     */
    final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    static int later(Dialog d) {
        // Reads the visibility of the update dialog's negative button. The tests expect VISIBLE
        // for an optional update and GONE for a forced one.
        return ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility();
    }

    static String next(Activity a) {
        // getNextStartedActivity takes the oldest unread started intent off the shadow's queue.
        // Each call therefore sees a new intent, and the call throws NullPointerException when
        // nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsServerBannerAndOptionalUpdate() throws Exception {
        MainActivity a = start();
        Banner banner = a.findViewById(R.id.banner);
        // The first waitFor holds until the banner has more than one child and its first child is
        // an ImageView with a loaded image.
        waitFor(() -> banner.getChildCount() > 1 && banner.getChildAt(0) instanceof ImageView
                && ((ImageView) banner.getChildAt(0)).getDrawable() != null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, later(d));
        // Back on an optional update closes only the dialog; the activity keeps running.
        d.dispatchKeyEvent(back);
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void forcedUpdateClosesOnBack() throws Exception {
        // This builds a data directory holding the normal banner.json and an update.json with
        // updateForce 1. backend.data points at that directory, and the finally block clears it so
        // later tests see the default data again.
        File dir = Files.createTempDirectory("data").toFile();
        Files.copy(new File("stubs/server/data/banner.json").toPath(), new File(dir, "banner.json").toPath());
        Files.write(new File(dir, "update.json").toPath(), ("{\"version\":3,\"vName\":\"1.2\",\"description\":\"d\","
                + "\"path\":\"files/x.apk\",\"updateForce\":1,\"lowestVersion\":2}").getBytes());
        System.setProperty("backend.data", dir.getPath());
        try {
            MainActivity a = start();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, later(d));
            d.dispatchKeyEvent(back);
            // Back on a forced update, whose negative button is GONE, finishes the activity
            // instead of just the dialog.
            assertTrue(a.isFinishing());
        } finally {
            System.clearProperty("backend.data");
        }
    }

    @Test
    public void updateAnswerAfterLeavingShowsNoDialog() throws Exception {
        // The activity is only created, then finished and destroyed before any answer arrives.
        // About 1 s of looper rounds then gives a late answer the chance to post, and the
        // assertion holds only if no dialog was shown.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        c.get().finish();
        c.destroy();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineToastAndMassageGoesToPrograms() throws Exception {
        // Nothing listens on port 1, so requests fail. With the login flag cleared, the massage
        // tile must still lead to the program list.
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:1");
        DeviceInfo.isLogin = false;
        MainActivity a = start();
        waitFor(() -> a.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));
        // The click sits inside the condition, so it is repeated on each round until the started
        // intent is ProgramActivity.
        waitFor(() -> {
            a.findViewById(R.id.ll_massage).performClick();
            return next(a).equals(ProgramActivity.class.getName());
        });
    }

    @Test
    public void tilesRoute() {
        MainActivity a = start();
        // Routing by state: logged in with a selection opens MassagerActivity, and logged in
        // without one opens ProgramActivity. Logged out goes to SelectCountryActivity.
        DeviceInfo.isLogin = true;
        MyApplication.setIsSelected(true);
        a.findViewById(R.id.tv_massage).performClick();
        assertEquals(MassagerActivity.class.getName(), next(a));
        MyApplication.setIsSelected(false);
        a.findViewById(R.id.ll_massage).performClick();
        assertEquals(ProgramActivity.class.getName(), next(a));
        DeviceInfo.isLogin = false;
        a.findViewById(R.id.ll_massage).performClick();
        assertEquals(SelectCountryActivity.class.getName(), next(a));
        // Shop, find and mine each open HomeActivity, with Index 0, 1 and 2 in that order.
        int[] tiles = {R.id.ll_shop, R.id.tv_find, R.id.ll_mine};
        for (int i = 0; i < 3; i++) {
            a.findViewById(tiles[i]).performClick();
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(i, intent.getIntExtra("Index", -1));
        }
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity a = start();
        // The first back returns false and only shows the exit hint toast. The second returns
        // true, yet the activity is not marked finishing.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再点一次退出", ShadowToast.getTextOfLatestToast());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(a.isFinishing());
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void privacyPromptUntilAgreed() {
        // The first start shows the privacy popup, and tv_ok closes it and stores XIEYI_AGREE as
        // true. The second start shows no new popup, so the latest popup is still the first one.
        start();
        PopupWindow first = popup();
        assertTrue(first instanceof XieyiDialog && first.isShowing());
        first.getContentView().findViewById(R.id.tv_ok).performClick();
        assertFalse(first.isShowing());
        assertTrue(PreferencesUtils.getBoolean("XIEYI_AGREE", false));
        start();
        assertSame(first, popup());
    }

    @Test
    public void privacyLinkAndCancel() {
        MainActivity a = start();
        TextView content = popup().getContentView().findViewById(R.id.tv_content);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        assertEquals(WebViewActivity.class.getName(), next(a));
        popup().getContentView().findViewById(R.id.tv_cancel).performClick();
        assertTrue(a.isFinishing());
        assertFalse(PreferencesUtils.getBoolean("XIEYI_AGREE", false));
    }

    static HomeActivity home(int index) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("Index", index);
        // The Index extra chooses the tab HomeActivity opens on, the same extra MainActivity's
        // tiles send.
        return Robolectric.buildActivity(HomeActivity.class, i).setup().get();
    }

    static String clickForUri(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    static void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // Registering the package in the shadow package manager makes the app's install checks see
        // it as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    @Test
    public void shopTabOpensJdAndTaobao() {
        HomeActivity a = home(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_home_shop).getVisibility());
        // Without the JD and Taobao apps, the shop links open web pages. Once both are installed,
        // the same clicks use the apps' own URI schemes.
        assertEquals("https://item.jd.com/11940584871.html", clickForUri(a, R.id.tv_jd_blood_glucose));
        assertEquals("https://item.taobao.com/item.htm?id=554653544708", clickForUri(a, R.id.tv_taobao_thermometer));
        install("com.jingdong.app.mall");
        install("com.taobao.taobao");
        String jd = clickForUri(a, R.id.tv_jd_blood_glucose);
        // The JD app URI carries the item's skuId inside URL-encoded JSON, so only its prefix and
        // that encoded fragment are checked.
        assertTrue(jd, jd.startsWith("openapp.jdmobile://") && jd.contains("%22skuId%22:%2211940584871%22"));
        assertEquals("taobao://item.taobao.com/item.htm?id=558521180450", clickForUri(a, R.id.tv_taobao_blood_glucose));
    }

    @Test
    public void findTabOpensNearbyKinds() {
        HomeActivity a = home(1);
        assertEquals(View.GONE, a.findViewById(R.id.ll_home_shop).getVisibility());
        a.findViewById(R.id.tv_nearby_hospital).performClick();
        // The find tab passes NearbyFlag 1 for hospitals and 2 for stores. Selecting tab 2 then
        // shows the mine section and hides find.
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("NearbyFlag", 0));
        a.findViewById(R.id.tv_nearby_store).performClick();
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("NearbyFlag", 0));
        TabLayout tabs = a.findViewById(R.id.tab_home);
        tabs.selectTab(tabs.getTabAt(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_home_mine).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_home_find).getVisibility());
    }

    @Test
    public void mineTabGenderAndPhoto() {
        HomeActivity a = home(2);
        a.findViewById(R.id.ll_gender).performClick();
        popup().getContentView().findViewById(R.id.rb_me_gender_female).performClick();
        // Choosing female stores SEX as 2. A newly built HomeActivity then reads that value back
        // into its gender text.
        assertEquals(2, PreferencesUtils.getInt("SEX", 0));
        assertEquals(a.getString(R.string.home_female), ((TextView) home(2).findViewById(R.id.tv_gender)).getText().toString());

        a.findViewById(R.id.ll_photo).performClick();
        popup().getContentView().findViewById(R.id.tv_me_select_take_photo_photo).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // The camera choice is only tried after CAMERA is granted. The result is checked by the
        // bitmap object itself: the exact picture sent in the data extra must appear in iv_photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        a.findViewById(R.id.ll_photo).performClick();
        popup().getContentView().findViewById(R.id.tv_me_select_take_photo_camera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        ImageView photo = a.findViewById(R.id.iv_photo);
        assertSame(picture, ((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    @Test
    public void languageCodes() throws Exception {
        // initLanguage is private, so reflection makes it callable on the running application.
        Method init = MyApplication.class.getDeclaredMethod("initLanguage");
        init.setAccessible(true);
        // Each row is language, country and expected code. zh-TW and zh-HK share 2, and zh-SG gets
        // 3, the same as en-US.
        String[][] cases = {{"zh", "CN", "1"}, {"zh", "TW", "2"}, {"zh", "HK", "2"}, {"in", "ID", "5"},
                {"ms", "MY", "7"}, {"vi", "VN", "8"}, {"en", "US", "3"}, {"zh", "SG", "3"}};
        Locale saved = Locale.getDefault();
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                init.invoke(RuntimeEnvironment.getApplication());
                assertEquals(c[0] + "-" + c[1], Integer.parseInt(c[2]), MyApplication.language);
            }
        } finally {
            // The saved default locale is restored even when an assertion fails, so later tests
            // keep their locale.
            Locale.setDefault(saved);
        }
    }
}
