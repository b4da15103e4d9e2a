package com.weltedex.common.tool;

/**
 * 数据转换
 */
public class DataConvert {

    /** The bytes as lower-case hex text; null for null. */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte one : b) {
            // & 0xff keeps negative bytes to two digits: (byte) -1 gives "ff", not "ffffffff".
            sb.append(String.format("%02x", one & 0xff));
        }
        return sb.toString();
    }
}
