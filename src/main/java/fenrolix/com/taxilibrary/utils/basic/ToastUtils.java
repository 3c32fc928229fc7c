/*
 * Shows short or long toasts through a static application context set by init. show and showLong
 * hand that stored context to Toast.makeText, so init must run before either of them.
 */
package fenrolix.com.taxilibrary.utils.basic;

import android.content.Context;
import android.widget.Toast;

/** Toasts on the application context given to init. */
public class ToastUtils {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static void show(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
