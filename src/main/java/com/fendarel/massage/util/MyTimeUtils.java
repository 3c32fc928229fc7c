package com.fendarel.massage.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time helpers for the device protocol. */
public class MyTimeUtils {
    /** The current time as "yy-M-d-H-m-s": six numbers, each fitting one byte. */
    public static String getTimeState() {
        return new SimpleDateFormat("yy-M-d-H-m-s", Locale.US).format(new Date());
    }
}
