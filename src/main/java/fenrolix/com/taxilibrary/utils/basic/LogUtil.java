package fenrolix.com.taxilibrary.utils.basic;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fenrolix.com.taxilibrary.DeviceInfo;

/**
 * Logcat wrappers. save appends a timestamped line to a log file in the app's files dir
 * ("log.txt", or name + ".txt" when a name is given); sd logs and saves.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void sd(String tag, String msg) {
        d(tag, msg);
        save("", tag, msg);
    }

    /**
     * @param name file name without ".txt"; empty for the default log file
     * @param title what happened
     * @param content details
     */
    public static synchronized void save(String name, String title, String content) {
        if (DeviceInfo.mContext == null) {
            return;
        }
        File file = new File(DeviceInfo.mContext.getFilesDir(), (name == null || name.isEmpty() ? "log" : name) + ".txt");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(time + " " + title + " " + content + "\n");
        } catch (IOException e) {
            Log.e("LogUtil", "save failed", e);
        }
    }
}
