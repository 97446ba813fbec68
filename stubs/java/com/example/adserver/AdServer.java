/*
 * Stand-in for the ad, config and template server that the ad SDK (com.tencent.klevin) talks to (the real one can't
 * be had here). It runs on the JDK's HTTP server at 127.0.0.1 on a free port; KlevinConfig.Builder.serverUrl(url())
 * points the SDK at it. It records every request it gets.
 *
 * Endpoints: GET /api/ad_conf/read (the strategy config of the app named by media_app_id).
 */
package com.example.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int configStatus = 200;
    private volatile String configBody;

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        serveStrategy("{}");
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    /** The address to hand the SDK, such as "http://127.0.0.1:40211/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Each request so far, as "METHOD /path?query", oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The config endpoint answers code 0 with this strategy (the JSON text that the SDK parses). */
    public void serveStrategy(String strategyJson) {
        try {
            JSONObject data = new JSONObject().put("match_rule", "media_app_id").put("confName", "stand-in")
                    .put("conf", strategyJson);
            serveConfig(200, new JSONObject().put("code", 0).put("msg", "ok").put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The config endpoint answers with this HTTP status and body as they are. */
    public void serveConfig(int status, String body) {
        configStatus = status;
        configBody = body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        if (path.equals("/api/ad_conf/read")) {
            String appId = param(query, "media_app_id");
            if (appId == null || appId.isEmpty() || appId.equals("null")) {
                send(exchange, 200, "{\"code\":1110,\"msg\":\"media_app_id is missing\"}");
            } else {
                send(exchange, configStatus, configBody);
            }
        } else {
            send(exchange, 404, "");
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
