package com.weltedex.plugin.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP请求工具: a plain POST of a form body.
 */
public class HttpRequestUtil {

    /**
     * Posts param (e.g. "data=...") as application/x-www-form-urlencoded to url and returns the reply
     * text; null when the request fails or the server does not answer 200.
     */
    public static String sendPostParam(String url, String param) {
        // Stays null if the URL cannot be parsed or opened; the finally block checks for that.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Closing the output stream ends the request body before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(param.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, other 2xx codes included, gives null, and the reply body is not
            // read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                // Bytes are gathered whole before decoding, so a UTF-8 character split across two
                // 4096-byte reads stays intact.
                while ((n = in.read(buf)) != -1) {
                    reply.write(buf, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the server names.
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure prints a trace and returns null. A bad URL or a null param counts as a
            // failure, so callers cannot tell it from a non-200 reply.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
