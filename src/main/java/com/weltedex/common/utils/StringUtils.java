/*
 * Null-safe blank checks and case-insensitive suffix matching for strings.
 */
package com.weltedex.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isBlank(String str) {
        // Trimming first makes whitespace-only text blank, so "  " gives true, as null does.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 不区分大小写的后缀匹配: whether name ends with one of the suffixes.
     */
    public static boolean endsWithIgnoreCase(String name, String[] suffixes) {
        // An empty suffix array gives false, and a null name or suffix throws once a suffix is
        // checked.
        for (String suffix : suffixes) {
            if (name.toLowerCase().endsWith(suffix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
