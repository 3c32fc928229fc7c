package com.fendarel.massage.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preference keys of the massage time, one set a day, so the use time adds up per day.
 */
public class TimeUtil {

    /** Key of the wall-clock start of today's current session. */
    public static String getStartTimeKey() {
        return "MASSAGER_START_TIME_" + today();
    }

    /** Key of today's accumulated use time in milliseconds. */
    public static String getUseTimeKey() {
        return "MASSAGER_USE_TIME_" + today();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
