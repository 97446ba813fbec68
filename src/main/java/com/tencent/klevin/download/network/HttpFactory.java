/*
 * Each execute() opens a new connection, applies the timeouts, method and headers, writes any
 * body, and waits for the status line before returning. The connection is kept in a volatile
 * field, so release() from another thread disconnects the request in flight. Only the latest
 * connection is remembered, and HttpResponse reads everything from that same connection.
 */
package com.tencent.klevin.download.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request of a download, over HttpURLConnection. Redirects are not followed here: the worker follows them
 * itself, within its limit. release() ends the request from any thread.
 */
public class HttpFactory {
    private String url;
    /**
     * GET unless setMethod changes it; a body set with setBody is written whatever the method.
     */
    private String method = "GET";
    private byte[] body;
    /**
     * Milliseconds; left at 0, HttpURLConnection waits without limit.
     */
    private int connectTimeout;
    private int readTimeout;
    /**
     * Headers go out in the order they were first set; setting a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private volatile HttpURLConnection connection;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setCookie(String cookie) {
        setHeader("Cookie", cookie);
    }

    public String getCookie() {
        return headers.get("Cookie");
    }

    public void setReferer(String referer) {
        setHeader("Referer", referer);
    }

    public HttpResponse execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        // A redirect comes back as its 3xx answer, so the caller sees each Location and decides
        // whether to follow it.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            conn.setDoOutput(true);
            // The output stream is closed once the body is written, before the answer is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // Forces the request to be sent and the status read here, so a connect or read failure
        // throws from execute().
        conn.getResponseCode();
        return new HttpResponse(conn);
    }

    public void release() {
        // Read once into a local; before any execute() there is no connection, and nothing
        // happens.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * The status, headers and body of the answer.
     */
    public static class HttpResponse {
        private final HttpURLConnection connection;

        HttpResponse(HttpURLConnection connection) {
            this.connection = connection;
        }

        public int getStatusCode() throws IOException {
            // Answered from the status execute() already read, with no new request.
            return connection.getResponseCode();
        }

        public Map<String, List<String>> getHeaders() {
            return connection.getHeaderFields();
        }

        public String getHeader(String name) {
            return connection.getHeaderField(name);
        }

        /** Where a redirect points, made absolute against the request's URL. */
        public String getLocation() throws IOException {
            String location = connection.getHeaderField("Location");
            // Resolved against the connection's URL, so a relative Location such as /file.apk
            // keeps the request's scheme and host.
            return location == null ? null : new URL(connection.getURL(), location).toString();
        }

        public InputStream getStream() throws IOException {
            return connection.getInputStream();
        }
    }
}
