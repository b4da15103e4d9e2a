package com.weltedex.entity.contants;
/** TEMP placeholder (issue 7) */
public class ESFieldType { public static int getType(String s) { return java.sql.Types.VARCHAR; } }
