/*
 * Formats a Date with the given SimpleDateFormat pattern, building a fresh formatter on every
 * call.
 */
package com.weltedex.common.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtil {

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
