/*
 * Entry point: gets the shared ETLSalve and starts its Ignite node.
 */
package com.weltedex.main;

/**
 * slave 任务服务启动入口
 *
 */
public class StartSlave {
    public static void main( String[] args ) {
        ETLSalve sj = ETLSalve.getInstance();
        sj.starting();
    }
}
