package fenrolix.com.taxilibrary.utils.basic;

import android.content.Context;
import android.content.pm.PackageManager;

/** Questions about other installed apps. */
public class AppUtils {

    /** Whether the package is installed on this device. */
    public static boolean isAvilible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
