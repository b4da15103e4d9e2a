/*
 * Static helpers that turn text into formatted numbers, epoch milliseconds or dates, using
 * DecimalFormat with HALF_UP rounding and SimpleDateFormat patterns. The two ...DataConvert
 * methods pick a helper from a java.sql.Types code: one formats raw values for output, and the
 * other parses formatted text back to plain numbers or milliseconds. Each call builds its own
 * formatter, so no state is shared between calls.
 */
package com.weltedex.plugin.utils;

import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;

import java.math.RoundingMode;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据类型转换类
 * （1）string类型转换为时间格式的data
 * （2）long类型转换为时间格式的date
 * （3）string类型转换为long
 * （4）double float类型转换为固定位数的新的string类型
 *
 */
public class DataConvertUtil {
    private static LoggerAdapter log = LoggerAdapterFacory.getLoggerAdapter(DataConvertUtil.class);

    /**
     * string转换为double 转换为指定的string格式
     * 例如0.1转换后变为0.10
     */
    public static String stringToNumberFornatString(String str, String format) {

        // The text is parsed as a double, then rounded half up to the pattern's digits, so "0.125"
        // with "0.00" gives "0.13". A null or non-numeric string throws here.
        Double dou = Double.valueOf(str);
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.HALF_UP);//四舍五入
        return df.format(dou);
    }

    /**
     * string格式化为double
     */
    public static String formatStringToNumber(String str, String format)  throws Exception {
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.HALF_UP);//四舍五入
        // Parsing undoes the pattern's grouping, so "1,234.5" with "#,##0.0" gives "1234.5". The
        // rounding mode does not affect parse, and the result is the parsed Long or Double as
        // text.
        return String.valueOf(df.parse(str));
    }


    /**
     * float 转成指定的string格式
     * 例如0.22f转换为0
     */
    public static String stringToInt(String str, String format) {

        Double dou = Double.valueOf(str);
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.HALF_UP);//四舍五入
        return df.format(dou);
    }

    /**
     * float 转成指定的string格式
     * 例如0.12f转换为0.1
     */
    public static String stringToFloat(String str, String format) {

        // The value passes through float precision before formatting, so 0.12f is formatted as
        // about 0.11999999 and "0.0" gives "0.1".
        Float ft = Float.valueOf(str);
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.HALF_UP);//四舍五入
        return df.format(ft);
    }

    /**
     * 将long转换为指定的时间格式的string
     *
     * @param l      格式化的时间
     * @param format 格式化的格式
     * @return 时间字符串
     */
    public static String longToDateString(long l, String format) {
        Date date = new Date(l);
        // The pattern is applied in the JVM's default time zone, as are the parses below.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * 将一个String格式化成date
     *
     * @return date
     */
    public static Date stringToDate(String str, String format) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.parse(str);
    }


    /**
     * 将一个string类型转换为一个long类型
     */
    public static String stringToLong(String dateStr, String format) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = sdf.parse(dateStr);
        // Returns the instant as epoch milliseconds in text form.
        return String.valueOf(date.getTime());
    }


    /**
     * string转换为指定string格式
     * 例如0.1转换后变为0.10
     */
    public static String stringDataToFormatDataConvert(int fieldType, String dataStr, String format) throws Exception {
        String str = "";
        // Dates, times and timestamps become epoch-millisecond text, using "yyyy-MM-dd HH:mm:ss"
        // when no format is given. FLOAT, INTEGER and DOUBLE are rounded to the format, defaulting
        // to "0" or "0.00". Every other type, VARCHAR included, is returned unchanged.
        if (fieldType == Types.DATE || fieldType == Types.TIME || fieldType == Types.TIMESTAMP) {
            if (format == null || "".equals(format)) {
                format = "yyyy-MM-dd HH:mm:ss";
            }
            str = stringToLong(dataStr, format);
        } else if (fieldType == Types.FLOAT || fieldType == Types.INTEGER || fieldType == Types.DOUBLE) {
            if (fieldType == Types.INTEGER && (format == null || "".equals(format))) {
                format = "0";
            } else if ((fieldType == Types.FLOAT || fieldType == Types.DOUBLE) && (format == null || "".equals(format))) {
                format = "0.00";
            }

            str = stringToNumberFornatString(dataStr, format);

        } else if (fieldType == Types.VARCHAR) {
            str = dataStr;
        } else {
            str = dataStr;
        }
        return str;
    }



    /**
     * string格式化 number
     */
    public static String formatStringToStringDataConvert(int targetFieldType,String dataStr,String format) throws Exception {
        String str = "";
        if (targetFieldType  == Types.FLOAT || targetFieldType  == Types.INTEGER || targetFieldType  == Types.DOUBLE) {
            str = formatStringToNumber(dataStr, format);
        } else if (targetFieldType  == Types.DATE || targetFieldType == Types.TIME || targetFieldType  == Types.TIMESTAMP) {
            // Blank text or a blank format leaves the result as the empty string instead of
            // parsing.
            if(dataStr != null && !"".equals(dataStr.trim()) &&  format != null && !"".equals(format.trim())){
                str = stringToLong(dataStr,format);
            }
        } else {
            str = dataStr;
        }
        return str;
    }
    /**
     * Prints 123,456.0500, a DOUBLE formatted with the given grouping pattern.
     */
    public static void main(String[] args) {
        try {
            String aa =DataConvertUtil.stringDataToFormatDataConvert(Types.DOUBLE, "123456.05", "#,##0.0000");
            System.out.println(aa);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
