/*
 * Static key-value access over one private SharedPreferences file: init stores the handle in sp,
 * and every getter and setter reads or writes through it. Because sp starts null, any getter or
 * setter called before init throws NullPointerException. Writes go through apply, which updates
 * the in-memory values at once and writes to disk in the background. A later read therefore sees
 * the new value even before it reaches disk.
 */
package fenrolix.com.taxilibrary.utils.basic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store over one SharedPreferences file. init must run first (the
 * application does it). Getters without a default give null for strings and -1 for numbers.
 */
public class PreferencesUtils {
    private static final String NAME = "taxilibrary_prefs";
    private static SharedPreferences sp;

    public static void init(Context context) {
        // The application context is taken so the static handle never keeps an Activity alive. A
        // second init call just replaces the handle with one for the same file.
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        // -1 is returned for a missing key. A key stored with the value -1 therefore looks the
        // same as an absent one.
        return getInt(key, -1);
    }

    public static int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        // The int literal -1 widens to -1L here, so a missing key reads as -1.
        return getLong(key, -1);
    }

    public static long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
