package fenrolix.com.taxilibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

/**
 * Facts about this device and the logged-in user, as statics. initContext fills them from the
 * context and the saved login (token, uid and phone, saved by the login screen).
 */
public class DeviceInfo {
    /** Preference key of the logged-in user's id (token and phone use PreferencesConstans.UserPreferencea). */
    public static final String UID_KEY = "user_uid";
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static Context mContext;
    public static int width;
    public static Integer vcode = 0;
    public static String phone;
    public static String uid;
    public static boolean isLogin;
    public static String province;
    public static String city;
    public static String deviceId;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /** Needs PreferencesUtils.init first. */
    public static void initContext(Context context) {
        mContext = context.getApplicationContext();
        width = context.getResources().getDisplayMetrics().widthPixels;
        try {
            vcode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            vcode = 0;
        }
        phone = PreferencesUtils.getString(PreferencesConstans.UserPreferencea.PHONE);
        uid = PreferencesUtils.getString(UID_KEY);
        isLogin = !TextUtils.isEmpty(PreferencesUtils.getString(PreferencesConstans.UserPreferencea.TOKEN));
    }

    /** The Android id, or a random id kept in preferences when the system gives none. */
    public void initDeviceId() {
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = PreferencesUtils.getString("DEVICE_ID");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                PreferencesUtils.putString("DEVICE_ID", id);
            }
        }
        deviceId = id;
    }
}
