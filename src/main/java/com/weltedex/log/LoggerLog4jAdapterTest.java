/*
 * Obtains an adapter from the factory for this class; its main method has no statements.
 */
package com.weltedex.log;

public class LoggerLog4jAdapterTest {
    
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LoggerLog4jAdapterTest.class);
    
    public static void main(String[] args) {

    }
}
