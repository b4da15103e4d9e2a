/*
 * Hands out a new Log4j-backed adapter for the given class on every call.
 */
package com.weltedex.log;

public class LoggerAdapterFacory {
    
    public static LoggerAdapter getLoggerAdapter(Class clazz) {
        return new LoggerLog4jAdapter(clazz);
    }
}
