package com.weltedex.common.utils;

import java.util.UUID;

/**
 * 主键生成
 */
public class IDGenerator {

    /** A new random UUID as 32 hex characters. */
    public static String getID() {
        // The 36-character UUID text loses its four hyphens, leaving 32.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
