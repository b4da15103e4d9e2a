/*
 * Checks that a POST to a port with no listener returns null.
 */
package com.weltedex.plugin.utils;

import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertNull;

/**
 * HttpRequestUtil's reply when the server cannot be reached.
 */
public class HttpRequestUtilTest {

    @Test
    public void refusedConnectionGivesNull() throws Exception {
        int port;
        // Port 0 picks a free port; closing the socket at once leaves nothing listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertNull(HttpRequestUtil.sendPostParam("http://127.0.0.1:" + port + "/datamanagement", "data={}"));
    }
}
