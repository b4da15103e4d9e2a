package com.weltedex.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * The current date and time, yyyy-MM-dd HH:mm:ss.
     */
    public static String getDateTime() {
        // A new SimpleDateFormat on each call, since one instance must not be shared between
        // threads. Uses the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
