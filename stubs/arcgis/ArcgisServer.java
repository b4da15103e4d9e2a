package arcgis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ArcGIS data management server that ArcgisIgnite calls (the real one is a whole host
 * program, not rebuilt here). A small HTTP server on 127.0.0.1 at the port given as argument (scripts/servers.sh
 * passes arcgis.ServerPort from configs/config.properties). It takes POST /datamanagement with the form body
 * data=<json {"method":..., "params":{...}}>; for method datamigrateToDB with params sourcetable and newtable
 * it logs the migration asked for (tables and connection parameters) and answers "1", otherwise an error text.
 */
public class ArcgisServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/datamanagement", ArcgisServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("ArcGIS stand-in listening on 127.0.0.1:" + args[0]);
    }

    /** Answers one request with the reply text of answer (HTTP 200, as the server replies error texts too). */
    static void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = answer(exchange.getRequestMethod(), new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = "error: " + e;
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " => " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "1" for a datamigrateToDB request naming both tables, else the reason it is refused. */
    static String answer(String httpMethod, String body) throws Exception {
        if (!"POST".equals(httpMethod)) {
            return "error: POST expected";
        }
        String data = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("data=")) {
                data = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        if (data == null) {
            return "error: form field data missing";
        }
        JSONObject request = JSON.parseObject(data);
        String method = request.getString("method");
        if (!"datamigrateToDB".equals(method)) {
            return "error: unknown method " + method;
        }
        JSONObject params = request.getJSONObject("params");
        if (params == null || isEmpty(params.getString("sourcetable")) || isEmpty(params.getString("newtable"))) {
            return "error: params sourcetable and newtable are required";
        }
        System.out.println("datamigrateToDB " + params.getString("sourcetable") + " -> " + params.getString("newtable")
                + " " + params.toJSONString());
        return "1";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
