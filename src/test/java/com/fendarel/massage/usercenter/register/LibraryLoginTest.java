/*
 * Exercises SelectCountryActivity, the login screen, under the library's BaseApplication. An empty
 * phone is rejected on the screen itself with a toast. A valid phone logs in against a local
 * BackendServer, after which the screen finishes with the login state and token saved.
 */
package com.fendarel.massage.usercenter.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.fendarel.massage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.BaseApplication;
import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;
import server.BackendServer;

/** The login screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LibraryLoginTest {

    @Test
    public void emptyPhoneShowsMessageAndSendsNothing() {
        // No server is started here, so the empty-phone check has to happen before any request.
        SelectCountryActivity a = Robolectric.setupActivity(SelectCountryActivity.class);
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(a.getString(R.string.login_phone_empty), ShadowToast.getTextOfLatestToast());
        // The button stays enabled and the screen stays open, so the user can correct the phone
        // and retry.
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginSavesUserAndCloses() throws Exception {
        // Started inside the test and stopped in finally, so a failing assertion still frees the
        // port.
        BackendServer server = BackendServer.start(0);
        try {
            AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + server.getPort());
            // isLogin is a static field that another test may have set, so it is cleared before
            // asserting it turns true.
            DeviceInfo.isLogin = false;
            SelectCountryActivity a = Robolectric.setupActivity(SelectCountryActivity.class);
            ((EditText) a.findViewById(R.id.et_phone)).setText("13800000003");
            a.findViewById(R.id.btn_login).performClick();
            // Polls up to 200 times at 25 ms, about 5 s. Each sleep comes before the idle, so the
            // HTTP response can arrive and its callback can run on the main looper.
            for (int i = 0; i < 200 && !a.isFinishing(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(a.isFinishing());
            // A successful login sets the static DeviceInfo fields and stores a non-empty token.
            assertTrue(DeviceInfo.isLogin);
            assertEquals("13800000003", DeviceInfo.phone);
            assertFalse(PreferencesUtils.getString(PreferencesConstans.UserPreferencea.TOKEN).isEmpty());
        } finally {
            server.stop();
        }
    }
}
