/*
 * Stand-in for the ad, config and template server that the ad SDK (com.tencent.klevin) talks to (the real one can't
 * be had here). It runs on the JDK's HTTP server at 127.0.0.1 on a free port; KlevinConfig.Builder.serverUrl(url())
 * points the SDK at it. It records every request it gets.
 *
 * Endpoints: POST /v2/ssp/get_ads_comp (a request for ads, SspRequestComp: each position gets its count of ads of the
 * template placed on it, or code 5300 when none is; the response carries a ticket; delayAdAnswers() stalls its
 * body); GET /api/ad_conf/read (the strategy config of the app named by media_app_id); GET /files/NAME (the
 * files it holds: creatives, icons, apps, web templates, the bridge script; with their length and an ETag, 304 to a
 * matching If-None-Match, and a part (206) for a Range header; throttle() slows them, cutFiles() breaks them off);
 * GET /track/EVENT (tracking and bidding hits, answered 200 and recorded). template(id) and bridgeScript() put a web
 * template and the bridge script there, and strategyFor(ids) gives a strategy that points at them.
 * ad(template) makes an ad as this server sends it, its creative and icon held here.
 */
package com.example.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class AdServer {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int configStatus = 200;
    private volatile String configBody;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile int millisPerChunk;
    private volatile int cutAfter = -1;
    private final Map<Long, Long> placements = new ConcurrentHashMap<>();
    private final List<Sspservice.SspRequestComp> adRequests = new CopyOnWriteArrayList<>();
    private volatile Integer adsCode;
    private volatile byte[] adsBody;
    private volatile int adsDelay;
    private int tickets;

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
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

    /**
     * Each request so far, as "METHOD /path?query", with " [Range: ...]" and " [If-None-Match: ...]" when it sent
     * them; oldest first.
     */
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

    /** Ads of this template answer requests for this position. */
    public void place(long posId, long template) {
        placements.put(posId, template);
    }

    /** The requests for ads so far, oldest first. */
    public List<Sspservice.SspRequestComp> adRequests() {
        return new ArrayList<>(adRequests);
    }

    /** Requests for ads are answered with this code and no ads (null: as usual). */
    public void answerAdsWithCode(Integer code) {
        adsCode = code;
    }

    /** Answers to requests for ads wait this long between their headers and their body (0: none). */
    public void delayAdAnswers(int millis) {
        adsDelay = millis;
    }

    /** Requests for ads are answered with this body as it is (null: as usual). */
    public void answerAdsWith(byte[] body) {
        adsBody = body;
    }

    private byte[] ads(byte[] requestBody) throws IOException {
        Sspservice.SspRequestComp request = Sspservice.SspRequestComp.parseFrom(requestBody);
        adRequests.add(request);
        Sspservice.SspResponseComp response = new Sspservice.SspResponseComp();
        response.requestId = request.requestId;
        synchronized (this) {
            response.ticket = "ticket-" + (++tickets);
        }
        if (adsCode != null) {
            response.code = adsCode;
            response.errMsg = "stand-in answer " + adsCode;
            return MessageNano.toByteArray(response);
        }
        response.posAd = new Sspservice.PosAd[request.position.length];
        for (int i = 0; i < request.position.length; i++) {
            Sspservice.Position position = request.position[i];
            Sspservice.PosAd posAd = new Sspservice.PosAd();
            posAd.posId = position.posId;
            Long template = placements.get(position.posId);
            if (template == null) {
                posAd.code = 5300;
            } else {
                posAd.ad = new Sspservice.Ad[Math.max(1, position.adCount)];
                for (int j = 0; j < posAd.ad.length; j++) {
                    posAd.ad[j] = ad(template);
                }
            }
            response.posAd[i] = posAd;
        }
        return MessageNano.toByteArray(response);
    }

    /** Files are sent in 64 KB chunks, with this pause after each (0: none). */
    public void throttle(int millisPerChunk) {
        this.millisPerChunk = millisPerChunk;
    }

    /** Files stop after this many bytes of their body and the connection closes, as a broken one does (-1: none). */
    public void cutFiles(int bytes) {
        cutAfter = bytes;
    }

    /** Holds the file at /files/NAME and answers its URL. */
    public String addFile(String name, byte[] content) {
        files.put(name, content);
        return url() + "files/" + name;
    }

    /** A solid image in the PNG format, of this size and colour (0xRRGGBB). */
    public static byte[] png(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * An ad of this template as the server sends it: an image creative (a video, with its cover, for the video
     * templates 101, 102, 103, 202, 301 and 302), an icon card, an app to download, a price of 150, and tracking URLs
     * on this server for each event type, with the macros the SDK fills.
     */
    public Sspservice.Ad ad(long template) {
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.template = template;
        String name = "ad" + template;
        Sspservice.Image image = image(name + ".png", 640, 360, 0x2E7D32);
        if (template == 101 || template == 102 || template == 103 || template == 202 || template == 301
                || template == 302) {
            ad.video = new Sspservice.Video();
            // not a playable video: a placeholder file that the SDK can fetch and keep
            ad.video.url = addFile(name + ".mp4", ("placeholder video of " + name).getBytes(StandardCharsets.UTF_8));
            ad.video.width = 640;
            ad.video.height = 360;
            ad.video.duration = 15;
            ad.video.cover = image;
        } else {
            ad.image = image;
        }
        ad.icard = new Sspservice.ICard();
        ad.icard.iconUrl = image(name + "-icon.png", 96, 96, 0x1565C0).url;
        ad.icard.title = "Game " + template;
        ad.icard.desc = "A game to try, from ad template " + template;
        ad.icard.btnLabel = "Install";
        ad.appInfo = new Sspservice.AppInfo();
        ad.appInfo.appName = "Game " + template;
        ad.appInfo.packageName = "com.example.game" + template;
        ad.appInfo.appVersion = "1.0." + template;
        ad.appInfo.updateTime = "2026-12-01";
        ad.appInfo.developer = "Example Games";
        ad.appInfo.privacyPolicyUrl = url() + "files/privacy.html";
        ad.appInfo.permissionDescUrl = url() + "files/permissions.html";
        ad.appInfo.iconUrl = ad.icard.iconUrl;
        ad.landingPage = url() + "files/landing" + template + ".html";
        ad.downloadUrl = url() + "files/game" + template + ".apk";
        ad.price = 150;
        ad.nurl = url() + "track/win?price=_WINNER_BID_PRICE_&code=_WIN_CODE_";
        ad.tracking = new Sspservice.Tracking[] {
                tracking(1, "imp?event={IMP_EVENT_TYPE}&w={AD_WIDTH}&h={AD_HEIGHT}"),
                tracking(2, "click?event={CLICK_EVENT_TYPE}&duration={PLAY_DURATION}"),
                tracking(5, "skip?skip={SKIP_EVENT_TYPE}&duration={PLAY_DURATION}"),
                tracking(6, "play?event={PLAY_EVENT_TYPE}"),
                tracking(7, "act?event={EVENT_TYPE}&param={EVENT_PARAM}"),
                tracking(10, "bid?price=_WINNER_BID_PRICE_&code=_WIN_CODE_&adn=_ADN_ID_")};
        return ad;
    }

    private Sspservice.Image image(String file, int width, int height, int rgb) {
        Sspservice.Image image = new Sspservice.Image();
        image.url = addFile(file, png(width, height, rgb));
        image.width = width;
        image.height = height;
        return image;
    }

    private Sspservice.Tracking tracking(int type, String path) {
        Sspservice.Tracking tracking = new Sspservice.Tracking();
        tracking.type = type;
        tracking.urls = new String[] {url() + "track/" + path};
        return tracking;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (range == null ? "" : " [Range: " + range + "]") + (etag == null ? "" : " [If-None-Match: " + etag + "]"));
        if (path.equals("/v2/ssp/get_ads_comp") && exchange.getRequestMethod().equals("POST")) {
            byte[] body;
            try (java.io.InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            byte[] raw = adsBody;
            send(exchange, 200, raw != null ? raw : ads(body), "application/x-protobuf", adsDelay);
        } else if (path.equals("/api/ad_conf/read")) {
            String appId = param(query, "media_app_id");
            if (appId == null || appId.isEmpty() || appId.equals("null")) {
                send(exchange, 200, "{\"code\":1110,\"msg\":\"media_app_id is missing\"}");
            } else {
                send(exchange, configStatus, configBody);
            }
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            sendFile(exchange, files.get(path.substring(7)), path.endsWith(".png") ? "image/png"
                    : path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".html") ? "text/html; charset=utf-8"
                    : path.endsWith(".js") ? "application/javascript" : "application/octet-stream");
        } else if (path.startsWith("/track/")) {
            send(exchange, 200, "");
        } else {
            send(exchange, 404, "");
        }
    }

    /** The whole file (200), or the part a "Range: bytes=FIRST-[LAST]" header asks for (206). */
    private void sendFile(HttpExchange exchange, byte[] file, String contentType) throws IOException {
        String etag = etag(file);
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        int first = 0;
        int last = file.length - 1;
        int status = 200;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            first = Integer.parseInt(range.group(1));
            if (!range.group(2).isEmpty()) {
                last = Math.min(last, Integer.parseInt(range.group(2)));
            }
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(exchange, 416, "");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, last - first + 1);
        int sent = cutAfter < 0 ? last : Math.min(last, first + cutAfter - 1);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = first; at <= sent; at += 65536) {
                out.write(file, at, Math.min(65536, sent + 1 - at));
                out.flush();
                if (millisPerChunk > 0) {
                    Thread.sleep(millisPerChunk);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String etag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bridge script at /files/ad-interact-bridge.umd.js; its URL. */
    public String bridgeScript() {
        return addFile("ad-interact-bridge.umd.js", ("/* ad-interact-bridge, served by the stand-in server */\n"
                + "window.AdInteractBridge = {\n"
                + "  call: function (name, data, callback) {\n"
                + "    window.WebViewJavascriptBridge.callHandler(name, data, callback);\n"
                + "  },\n"
                + "  on: function (name, handler) {\n"
                + "    window.WebViewJavascriptBridge.registerHandler(name, handler);\n"
                + "  }\n"
                + "};\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The web template of this template id at /files/templateID.html; its URL. The page loads the bridge script,
     * tells the SDK it is ready (klevin_init) and shown (klevin_impression), and sends a click (klevin_ad_click)
     * when its button is tapped.
     */
    public String template(long templateId) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Template " + templateId
                + "</title>\n<script src=\"" + url() + "files/ad-interact-bridge.umd.js\"></script></head>\n"
                + "<body><h1>Ad template " + templateId + "</h1>\n<button id=\"cta\">Install</button>\n<script>\n"
                + "AdInteractBridge.call('klevin_init', {}, function () {\n"
                + "  AdInteractBridge.call('klevin_impression', {});\n"
                + "});\n"
                + "document.getElementById('cta').onclick = function () {\n"
                + "  AdInteractBridge.call('klevin_ad_click', {});\n"
                + "};\n</script></body></html>\n";
        return addFile("template" + templateId + ".html", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A strategy (the JSON the SDK parses) whose templates of these ids and bridge script are on this server. */
    public String strategyFor(long... templateIds) {
        try {
            JSONArray ids = new JSONArray();
            JSONArray list = new JSONArray();
            for (long id : templateIds) {
                ids.put(id);
                list.put(new JSONObject().put("template_id", id).put("template_url", template(id)));
            }
            return new JSONObject()
                    .put("klevinsdk", new JSONObject().put("jsbridge_url", bridgeScript()))
                    .put("ad_strategy", new JSONArray().put(new JSONObject().put("teamplate", ids)
                            .put("template_list", list)))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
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
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", 0);
    }

    /** Sends the headers, waits delayMillis, then sends the body. */
    private static void send(HttpExchange exchange, int status, byte[] bytes, String contentType, int delayMillis)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            Thread.sleep(delayMillis);
            out.write(bytes);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
