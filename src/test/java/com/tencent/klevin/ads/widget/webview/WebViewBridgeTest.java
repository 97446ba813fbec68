/*
 * Exercises the web view's JavaScript bridge under Robolectric against a local ad server, with the
 * Page helper playing the page's side by posting JSON to the bridge's JavaScript interface and
 * reading the last script the web view evaluated. setUp resets the SDK, initialises it against the
 * server and parses one ad. Builders, the presenter and hand-registered handlers all use that ad.
 * Handler replies come back as evaluated JavaScript, reporting handlers write records read back by
 * events(), and tracking calls reach the server, read back by trackingHits(). After each message
 * the main looper is idled so that work posted to it runs before the assertions.
 */
package com.tencent.klevin.ads.widget.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinCustomController;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.db.AdDatabase;
import com.tencent.klevin.ads.db.FullLinkRecord;
import com.tencent.klevin.ads.widget.webview.handler2.EventsHandler;
import com.tencent.klevin.ads.widget.webview.handler2.IsVideoAdHandler;
import com.tencent.klevin.ads.widget.webview.handler2.KlevinInitHandler;
import com.tencent.klevin.ads.widget.webview.handler2.WebPerformanceHandler;
import com.tencent.klevin.ads.widget.webview.handler2.WebReportHandler;
import com.tencent.klevin.ads.widget.webview2.AdWebPresenter;
import com.tencent.klevin.ads.widget.webview2.AdWebView;
import com.tencent.klevin.ads.widget.webview2.WebPresenter;
import com.tencent.klevin.ads.widget.webview2.WebViewBuilder;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private AdServer server;
    private Application app;
    private Activity activity;
    private AdInfo adInfo;
    /**
     * Collects, in order, what listeners and event callbacks reported; JUnit makes a new test
     * instance per method, so each test starts with it empty.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset comes before start(), so the init below is not mixed with SDK state left by an
        // earlier test.
        SdkReset.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        start(new KlevinCustomController());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The request id "req-8" is what events() filters on, so only records for this ad are
        // counted.
        adInfo = new AdInfo("req-8", 30008, server.ad(301));
        // Parsed once here, after construction and before any test hands adInfo to a builder,
        // presenter or handler.
        adInfo.parse();
    }

    /**
     * Also called a second time by the pool test, to re-initialise with a controller that refuses
     * location.
     */
    private void start(KlevinCustomController controller) {
        KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url())
                .customController(controller).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page's side of a web view's bridge, played as its script would. */
    private static final class Page {
        final WebView webView;
        final JsBridge bridge;

        /**
         * Takes a plain View because callers pass both AdWebView.getWebView() and
         * presenter.getView(); anything that is not a WebView fails the cast, and bridge is null
         * if nothing is registered under INTERFACE_NAME.
         */
        Page(android.view.View view) {
            webView = (WebView) view;
            bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.INTERFACE_NAME);
        }

        void send(String json) {
            // Idling right after posting lets handlers dispatched to the main looper run before
            // send returns.
            bridge.postMessage(json);
            shadowOf(Looper.getMainLooper()).idle();
        }

        void call(String handler, String data) {
            // The data is spliced in raw, so it must already be valid JSON such as "{}"; replies
            // come back with responseId "cb".
            send("{\"handlerName\":\"" + handler + "\",\"data\":" + data + ",\"callbackId\":\"cb\"}");
        }

        String received() {
            // Only the latest script is kept, so each check sees the most recent reply and earlier
            // ones are overwritten.
            return shadowOf(webView).getLastEvaluatedJavascript();
        }
    }

    /** Waits for the events handler's reply, which it sends from a background thread. */
    private static void awaitReply(Page page, String text) throws InterruptedException {
        // Polls at most 100 times at 20 ms, about 2 s, idling each round; on timeout it returns
        // quietly and the caller's next assertion fails instead.
        for (int i = 0; i < 100 && (page.received() == null || !page.received().contains(text)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Page builderPage() {
        AdWebView view = new WebViewBuilder(activity, adInfo).setHandlersEnabled(true).build();
        Page page = new Page(view.getWebView());
        // onReady stands in for the page's bridge script announcing itself, so replies are
        // delivered rather than held.
        page.bridge.onReady();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private List<String> events() {
        List<String> cmds = new ArrayList<>();
        // Every full-link record is read and filtered by request id; each kept entry is formatted
        // as "cmd param", e.g. "click_zone {\"zone\":\"cta\"}", in queryAll order.
        for (FullLinkRecord record : AdDatabase.getInstance(app).getFullLinkDao().queryAll()) {
            if ("req-8".equals(record.getMsgItem().requestId)) {
                cmds.add(record.getMsgItem().cmd + " " + record.getMsgItem().param);
            }
        }
        return cmds;
    }

    private List<String> trackingHits(int count) throws InterruptedException {
        List<String> hits = new ArrayList<>();
        // Rebuilds the list from a fresh snapshot each round and stops once at least count hits
        // are seen; on timeout it returns what it has, so callers check the size.
        for (int i = 0; i < 100 && hits.size() < count; i++) {
            Thread.sleep(20);
            hits.clear();
            for (String request : server.requests()) {
                if (request.startsWith("GET /track/")) {
                    // The prefix is stripped, so "GET /track/click?..." is kept as "click?...".
                    hits.add(request.substring("GET /track/".length()));
                }
            }
        }
        return hits;
    }

    @Test
    public void theBridgeCarriesPageCallsToHandlersAndNativeCallsToThePage() {
        AdWebView view = new WebViewBuilder(activity, adInfo).setHandlersEnabled(true).build();
        Page page = new Page(view.getWebView());
        List<Object> replies = new ArrayList<>();
        // Called before the page is ready; the first test assertion shows the message is held and
        // the page has nothing yet.
        view.getJsBridge().callHandler("klevin_measure", "{}", replies::add);
        assertNull("nothing reaches the page before its bridge script", page.received());

        // Progress 90 is enough to release the held message, which carries callbackId "native_1",
        // native calls being numbered from 1.
        shadowOf(page.webView).getWebChromeClient().onProgressChanged(page.webView, 90);
        assertTrue(page.received().contains("{\"handlerName\":\"klevin_measure\",\"data\":\"{}\",\"callbackId\":\"native_1\"}"));
        // The responseId routes this answer to the replies callback given at callHandler; its
        // responseData object arrives as JSON.
        page.send("{\"responseId\":\"native_1\",\"responseData\":{\"height\":120}}");
        assertEquals("{\"height\":120}", replies.get(0).toString());

        page.call("klevin_impression", "{}");
        // Unlike the page's answer above, the native reply's responseData is a string of escaped
        // JSON with code "0".
        assertEquals("WebViewJavascriptBridge._handleMessageFromNative({\"responseId\":\"cb\",\"responseData\":"
                + "\"{\\\"msg\\\":\\\"klevin_impression success\\\",\\\"code\\\":\\\"0\\\"}\"});", page.received());
    }

    @Test
    public void reportingHandlersTrackRecordAndReply() throws Exception {
        Page page = builderPage();
        page.call("klevin_click_zone", "{\"zone\":\"cta\"}");
        page.call("klevin_start_scene", "{\"scene_id\":\"1\"}");
        page.call("klevin_interaction", "{\"should_report_click\":\"1\"}");
        page.call("klevin_finish_scene", "{\"scene_id\":\"1\"}");
        // The five calls give four database records, since klevin_complete writes none, and five
        // tracking hits.
        page.call("klevin_complete", "{}");
        assertTrue(page.received().contains("klevin_complete success"));
        assertEquals(List.of("click_zone {\"zone\":\"cta\"}", "start_scene {\"scene_id\":\"1\"}",
                "interaction {\"should_report_click\":\"1\"}", "finish_scene {\"scene_id\":\"1\"}"), events());
        List<String> hits = trackingHits(5);
        assertEquals(5, hits.size());
        // The play-duration placeholder is sent percent-encoded and not filled in.
        assertTrue(hits.contains("click?event=ad_click&duration=%7BPLAY_DURATION%7D"));
        for (String type : new String[] {"start", "act", "end", "complete"}) {
            // Param values differ per call, so only the prefix is matched; hits.toString() is the
            // failure message.
            assertTrue(hits.toString(), hits.stream().anyMatch(h -> h.startsWith("act?event=" + type + "&param=")));
        }
    }

    @Test
    public void deviceHandlersVibrateAndStartTheDownload() throws Exception {
        Page page = builderPage();
        page.call("klevin_vibrate", "{\"vibrate_count\":\"2\",\"vibrate_style\":\"medium\"}");
        assertTrue(page.received().contains("klevin_vibrate success"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A count of 2 in the medium style gives a zero initial delay followed by on 500, off 500,
        // on 500.
        assertArrayEquals(new long[] {0, 500, 500, 500}, shadowOf(vibrator).getPattern());

        String before = page.received();
        // Without vibrate_count the handler fails and nothing is evaluated, so the last script is
        // unchanged.
        page.call("klevin_vibrate", "{\"vibrate_style\":\"medium\"}");
        assertEquals("a handler that fails answers nothing", before, page.received());
        // An unknown handler name is also answered with nothing, unlike the events handler below,
        // which replies "handler not found".
        page.bridge.postMessage("{\"handlerName\":\"klevin_none\",\"data\":{},\"callbackId\":\"cb\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, page.received());

        page.call("klevin_ad_click", "{}");
        assertTrue(page.received().contains("klevin_ad_click success"));
        // The download task appears off the calling thread, so this polls up to 100 times at 20
        // ms.
        for (int i = 0; i < 100 && DownloadManager.getInstance().getAllTasks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(adInfo.getDownloadUrl(), DownloadManager.getInstance().getAllTasks().get(0).getUrl());
    }

    @Test
    public void webAdHandlersAnswerThePage() throws Exception {
        // Handlers are not enabled on this builder; the test registers each one by hand below.
        AdWebView view = new WebViewBuilder(activity, adInfo).build();
        Page page = new Page(view.getWebView());
        page.bridge.onReady();
        List<Map<String, Integer>> timings = new ArrayList<>();
        view.getJsBridge().registerHandler("klevin_init", new KlevinInitHandler(false, true, 2));
        view.getJsBridge().registerHandler("klevin_is_video_ad", new IsVideoAdHandler(adInfo));
        view.getJsBridge().registerHandler("klevin_report", new WebReportHandler(adInfo));
        view.getJsBridge().registerHandler("klevin_performance",
                new WebPerformanceHandler(adInfo, (items, raw) -> timings.add(items)));
        view.getJsBridge().registerHandler(EventsHandler.getEventsName(), new EventsHandler(null));

        page.call("klevin_init", "{}");
        assertTrue(page.received(), page.received().contains("\"is_muted\":\"0\",\"requires_useraction\":\"1\""));
        view.setWebViewListener((WebViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewListener.class}, (proxy, method, args) ->
                        method.getName().equals("onShowFileChooser") ? Boolean.TRUE : null));
        assertTrue("the listener took the file chooser", shadowOf(page.webView).getWebChromeClient()
                .onShowFileChooser(page.webView, uris -> { }, new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[0]; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public android.content.Intent createIntent() { return new android.content.Intent(); }
                }));
        assertTrue(page.received().contains("\"orientation\":\"horizontal\""));
        page.call("klevin_is_video_ad", "{}");
        assertTrue(page.received().contains("\"para\":{\"is_video\":1}"));
        page.call("klevin_report", "{\"cmd\":\"ad_shown\",\"code\":3,\"param\":{\"x\":1}}");
        // The second entry has no value, so the performance callback receives it as 0: the map is
        // {fcp=120, lcp=0}.
        page.call("klevin_performance", "{\"data\":[{\"key\":\"fcp\",\"value\":120},{\"key\":\"lcp\"}]}");
        assertEquals(Map.of("fcp", 120, "lcp", 0), timings.get(0));
        // The report is recorded under its cmd with only its param, and code 3 does not appear;
        // performance is recorded as web_performance with the raw data.
        assertEquals(List.of("ad_shown {\"x\":1}", "web_performance {\"data\":[{\"key\":\"fcp\",\"value\":120},"
                + "{\"key\":\"lcp\"}]}"), events());
        // With a null callback the events handler answers code 1, "handler not found".
        page.call("klevin_events", "{\"type\":\"ad_ready\"}");
        assertTrue(page.received().contains("\"code\":1,\"msg\":\"handler not found\""));

        // Registering under the same name replaces the earlier handler, as the different replies
        // show; returning false makes the reply a failure.
        view.getJsBridge().registerHandler(EventsHandler.getEventsName(), new EventsHandler((call, result) -> {
            heard.add(call.getName() + " " + call.getParams());
            return !call.getName().equals("ad_load_failed");
        }));
        // Replies come from a background thread, so each call is followed by awaitReply rather
        // than an immediate check.
        page.call("klevin_events", "{\"type\":\"ad_ready\",\"para\":{\"h\":1}}");
        awaitReply(page, "ad_ready success");
        page.call("klevin_events", "{\"type\":\"ad_load_failed\"}");
        awaitReply(page, "ad_load_failed failed");
        // Without para the callback sees null params, hence "ad_load_failed null".
        assertEquals(List.of("ad_ready {\"h\":1}", "ad_load_failed null"), heard);
        // The triple escaping is because the reply's responseData is itself a JSON string.
        assertTrue(page.received().contains("{\\\"code\\\":1,\\\"msg\\\":\\\"ad_load_failed failed\\\"}"));
    }

    @Test
    public void thePresenterTellsItsListenerAndDrivesThePage() {
        AdWebPresenter presenter = new AdWebPresenter(activity, adInfo, "1", "vertical");
        presenter.setListener(new WebPresenter.Listener() {
            @Override public void onPageFinished() { heard.add("finished"); }
            @Override public void onStartScene(String sceneId) { heard.add("scene " + sceneId); }
            @Override public void onImpression() { heard.add("impression"); }
            @Override public void onAdClick() { heard.add("click"); }
            @Override public void onComplete() { heard.add("complete"); }
            @Override public void onMuted() { heard.add("muted"); }
            @Override public void onUnmuted() { heard.add("unmuted"); }
        });
        WebView webView = (WebView) presenter.getView();
        Page page = new Page(webView);
        // onPageFinished comes before the progress update, which is why "finished" heads the list.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ad.example/page");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        page.call("klevin_start_scene", "{\"scene_id\":\"s1\"}");
        page.call("klevin_impression", "{}");
        page.call("klevin_ad_click", "{}");
        page.call("klevin_complete", "{}");
        page.call("klevin_init", "{}");
        assertTrue("without a strategy autoplay is off, so the page waits for the user",
                page.received().contains("\"requires_useraction\":\"1\""));

        // mute() sends klevin_mute as native_1; the listener hears "muted" only after the page
        // answers code "0".
        presenter.mute();
        assertTrue(page.received().contains("\"handlerName\":\"klevin_mute\",\"callbackId\":\"native_1\""));
        page.send("{\"responseId\":\"native_1\",\"responseData\":{\"code\":\"0\"}}");
        presenter.unmute();
        // The first unmute is answered with code "1", so no "unmuted" is reported; only the retry
        // answered with "0" adds one entry.
        page.send("{\"responseId\":\"native_2\",\"responseData\":{\"code\":\"1\",\"msg\":\"busy\"}}");
        presenter.unmute();
        page.send("{\"responseId\":\"native_3\",\"responseData\":{\"code\":\"0\"}}");
        assertEquals(List.of("finished", "scene s1", "impression", "click", "complete", "muted", "unmuted"), heard);

        // Each lifecycle call sends a bare message with just a handlerName, no data or callbackId.
        for (String event : new String[] {"pause", "resume", "stop"}) {
            if (event.equals("pause")) {
                presenter.pause();
            } else if (event.equals("resume")) {
                presenter.resume();
            } else {
                presenter.stop();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("WebViewJavascriptBridge._handleMessageFromNative({\"handlerName\":\"klevin_" + event
                    + "\"});", page.received());
        }
    }

    @Test
    public void webViewsComeWithTheSettingsFromTheFactoryOrThePool() {
        // Re-initialising with a controller that refuses location is what turns geolocation off in
        // the settings checked below.
        start(new KlevinCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }
        });
        // init is called again after each config change so the manager reads the current
        // webview_pool setting.
        WebViewManager.getInstance().init(activity);
        WebViewController fresh = WebViewManager.getInstance().obtainWebView(activity);
        assertSame(activity, fresh.getWebView().getContext());
        WebSettings settings = ((WebView) fresh.getWebView()).getSettings();
        // The SDK's tag is appended to the default user agent.
        assertTrue(settings.getUserAgentString().endsWith(" KlevinSDK/2.7.2.10"));
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(((org.robolectric.fakes.RoboWebSettings) settings).getGeolocationEnabled());
        assertFalse(((org.robolectric.fakes.RoboWebSettings) settings).getSavePassword());
        WebViewManager.getInstance().releaseWebView(fresh);
        // Without a pool, a fresh view holds the activity directly and releasing it destroys it.
        assertTrue(shadowOf((WebView) fresh.getWebView()).wasDestroyCalled());

        AdStrategyConfig.getInstance().parseConfig("{\"klevinsdk\":{\"webview_pool\":1}}");
        WebViewManager.getInstance().init(activity);
        WebViewController pooled = WebViewManager.getInstance().obtainWebView(activity);
        Context context = pooled.getWebView().getContext();
        // With webview_pool 1 the view is built on a MutableContextWrapper whose base is set to
        // the activity that obtains it.
        assertTrue(context instanceof MutableContextWrapper);
        assertSame(activity, ((MutableContextWrapper) context).getBaseContext());
        WebViewManager.getInstance().releaseWebView(pooled);
        // After release the wrapper's base is the application, and the view is still destroyed.
        assertSame(app, ((MutableContextWrapper) context).getBaseContext());
        assertTrue(shadowOf((WebView) pooled.getWebView()).wasDestroyCalled());

        AdStrategyConfig.getInstance().parseConfig("{\"klevinsdk\":{\"webview_pool\":0}}");
        WebViewManager.getInstance().init(activity);
        // Setting the pool back to 0 returns to views built directly on the activity.
        assertSame(activity, WebViewManager.getInstance().obtainWebView(activity).getWebView().getContext());
    }
}
