package com.weltedex.entity.contants;

import java.sql.Types;

/**
 * 索引库字段类型: the java.sql.Types value of an Elasticsearch mapping type
 */
public class ESFieldType {

    /** text, keyword and string are VARCHAR, date is TIMESTAMP; a type not listed (object, geo_point, ...) is OTHER */
    public static int getType(String typeName) {
        // A switch on a null String throws NullPointerException, so null is answered here first.
        if (typeName == null) {
            return Types.OTHER;
        }
        switch (typeName) {
        case "text":
        case "keyword":
        case "string":
        // ip addresses are read as text.
        case "ip":
            return Types.VARCHAR;
        case "long":
            return Types.BIGINT;
        case "integer":
            return Types.INTEGER;
        case "short":
        case "byte":
            return Types.SMALLINT;
        case "double":
        // scaled_float reads as DOUBLE. float and half_float below read as FLOAT.
        case "scaled_float":
            return Types.DOUBLE;
        case "float":
        case "half_float":
            return Types.FLOAT;
        case "date":
            return Types.TIMESTAMP;
        case "boolean":
            return Types.BOOLEAN;
        default:
            return Types.OTHER;
        }
    }
}
