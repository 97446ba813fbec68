/*
 * Robolectric tests that show each ad format end to end: a splash view, reward and interstitial
 * activities, a web-template interstitial and a native express ad. Every listener callback appends
 * a word to the shared list heard, and each test compares that list with the exact expected order.
 * setUp resets the SDK and initialises it against a fresh local AdServer. cached then gives an
 * AdInfo whose creative is on disk and whose video ShadowMediaPlayer can play. Web formats are
 * driven by posting events into the page's JsBridge. runUntil alternates real sleeps with
 * main-looper idling so that background work and posted callbacks both move forward.
 */
package com.tencent.klevin.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.ad.NativeExpressAd;
import com.tencent.klevin.ads.ad.NativeExpressAdRequest;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.impl.InterstitialAdImpl;
import com.tencent.klevin.ads.impl.RewardAdImpl;
import com.tencent.klevin.ads.impl.SplashAdImpl;
import com.tencent.klevin.ads.nativ.express.NativeExpressAdImpl;
import com.tencent.klevin.ads.widget.video.ScriptErrorFilter;
import com.tencent.klevin.ads.widget.video.WebAdView;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.webview.JsError;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ShowAdsTest {
    private AdServer server;
    private Application app;
    private Activity activity;
    /**
     * Synchronized so that callbacks running on other threads can append while the test thread
     * reads the list in runUntil conditions.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Runs before KlevinManager.init in every test, so init always works on the reset SDK
        // state.
        SdkReset.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        // The app id matches the posId 30008 used by every request and AdInfo below.
        KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls at most 200 times. Each round sleeps 20 ms so background threads can run, then idles
     * the main looper by 50 ms, which runs posted callbacks and advances Robolectric's clock. The
     * method returns silently on timeout, so the caller's next assertion is what fails.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** An ad of the template with its creative cached (a video plays as 10 s). */
    private AdInfo cached(long template) throws InterruptedException {
        // The AdInfo is built from the server's JSON for the given template number and must be
        // parsed before cacheAd can find its creative URL.
        AdInfo info = new AdInfo("req-10", 30008, server.ad(template));
        info.parse();
        // Success and failure both count the latch down, so the await only bounds the wait; a
        // failed cache is not caught here.
        CountDownLatch done = new CountDownLatch(1);
        info.cacheAd(new AdInfo.ICachedCallback() {
            @Override public void onCached(AdInfo adInfo) { done.countDown(); }
            @Override public void onFailed() { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Registers a 10000 ms duration with no preparation delay for the local file path, so
        // ShadowMediaPlayer can prepare and play the cached video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.getCreativeLocalFile()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return info;
    }

    /**
     * Builds and sets up the activity named by the intent's component, with the intent itself, so
     * the test can inspect the page that would have opened. An unknown class name becomes an
     * AssertionError.
     */
    private Activity startedFrom(Intent intent) {
        assertTrue(intent != null);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSplashShowsCountsDownAndOpensItsLandingPage() throws Exception {
        SplashAd ad = new SplashAdImpl(new SplashAdRequest.Builder().posId(30008).build(), cached(100));
        // Called before getSplashView, so child index 1 of the view is created already GONE, as
        // checked below.
        ad.hideSkipButton();
        ad.registerAdInteractionListener(activity, new SplashAd.SplashAdListener() {
            @Override public void onAdShow() { heard.add("show"); }
            @Override public void onAdClick() { heard.add("click"); }
            @Override public void onAdSkip() { heard.add("skip"); }
            @Override public void onAdClosed() { heard.add("closed"); }
            @Override public void onAdError(int code, String message) { heard.add("error " + code); }
        });
        ViewGroup view = (ViewGroup) ad.getSplashView();
        // Getting the view consumes the ad, so isValid turns false at once.
        assertFalse("shown once: a second show is refused", ad.isValid());
        assertEquals("hidden before the view existed", View.GONE, view.getChildAt(1).getVisibility());
        activity.setContentView(view);
        // Clicking the root starts SplashAdDetailActivity from the activity passed to
        // registerAdInteractionListener, so the intent is read from that activity's shadow.
        view.performClick();
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashAdDetailActivity.class.getName(), landing.getComponent().getClassName());
        SplashAdDetailActivity page = (SplashAdDetailActivity) startedFrom(landing);
        WebView web = page.findViewById(com.tencent.klevin.R.id.klevin_webView);
        // The landing URL is the server URL plus files/landing100.html, for template 100.
        assertEquals(server.url() + "files/landing100.html", shadowOf(web).getLastLoadedUrl());
        // Five seconds of main-looper time let the countdown run out and report closed. With the
        // skip button hidden, skip never appears in the expected list.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("show", "click", "closed"), heard);
        assertImpressionOf(view);
    }

    /** The impression reached the server with the shown view's laid-out size. */
    private void assertImpressionOf(View view) throws InterruptedException {
        // Waits for any impression request first, because it is sent asynchronously after the view
        // is laid out.
        runUntil(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /track/imp?")));
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        // The query must carry the view's measured size, e.g. a 320 by 480 view gives GET
        // /track/imp?event=ad_imp&w=320&h=480. The failure message prints every request the server
        // saw.
        assertTrue(server.requests().toString(), server.requests().contains(
                "GET /track/imp?event=ad_imp&w=" + view.getWidth() + "&h=" + view.getHeight()));
    }

    private static View pageOf(Activity activity) {
        // The first child of the content frame is the view the ad activity passed to
        // setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aRewardAdPlaysGrantsItsRewardAndClosesOnce() throws Exception {
        // rewardTime and autoMute reach RewardAdActivity as the intent extras adRewardDuration and
        // autoMute, checked below.
        RewardAd ad = new RewardAdImpl(new RewardAdRequest.Builder().posId(30008).rewardTime(3).autoMute(true)
                .build(), cached(102));
        ad.setListener(new RewardAd.RewardAdListener() {
            @Override public void onAdShow() { heard.add("show"); }
            @Override public void onAdClick() { heard.add("click"); }
            @Override public void onAdClosed() { heard.add("closed"); }
            @Override public void onReward() { heard.add("reward"); }
            @Override public void onAdError(int code, String message) { heard.add("error " + code); }
        });
        ad.show();
        // show starts its activity from the application context, so the intent is read from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("adRewardDuration", 0));
        assertTrue(intent.getBooleanExtra("autoMute", false));
        org.robolectric.android.controller.ActivityController<RewardAdActivity> page =
                Robolectric.buildActivity(RewardAdActivity.class, intent).setup();
        // The 3 s reward time is shorter than the registered 10 s video, so the reward arrives
        // while runUntil advances the clock.
        runUntil(() -> heard.contains("reward"));
        assertImpressionOf(pageOf(page.get()));
        page.pause().stop().destroy();
        // Destroying the activity clears the static listener that RewardAdImpl keeps.
        assertNull(RewardAdImpl.getListener());
        // Showing the same ad again is refused; the AD_IMP_REPEAT error is delivered once the main
        // looper is idled.
        ad.show();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("show", "reward", "closed", "error " + AdConstants.AD_IMP_REPEAT.code), heard);

        // Template 301 opens InteractiveActivity instead of RewardAdActivity.
        RewardAd interactive = new RewardAdImpl(new RewardAdRequest.Builder().posId(30008).build(), cached(301));
        interactive.show();
        assertEquals(InteractiveActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInterstitialShowsItsCachedImageAndNeedsIt() throws Exception {
        InterstitialAd ad = new InterstitialAdImpl(new InterstitialAdRequest.Builder().posId(30008).build(), cached(104));
        InterstitialAd.InterstitialAdListener listener = new InterstitialAd.InterstitialAdListener() {
            @Override public void onAdShow() { heard.add("show"); }
            @Override public void onAdClick() { heard.add("click"); }
            @Override public void onAdClosed() { heard.add("closed"); }
            @Override public void onAdError(int code, String message) { heard.add("error " + code); }
        };
        ad.setListener(listener);
        ad.show();
        org.robolectric.android.controller.ActivityController<InterstitialAdActivity> page =
                Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertImpressionOf(pageOf(page.get()));
        page.pause().stop().destroy();

        // This AdInfo is parsed but never cached.
        AdInfo uncached = new AdInfo("req-11", 30008, server.ad(104));
        uncached.parse();
        InterstitialAd missing = new InterstitialAdImpl(new InterstitialAdRequest.Builder().posId(30008).build(), uncached);
        missing.setListener(listener);
        // Without a local image, show starts no activity and reports AD_REQUEST_PARSEDATA_FAIL.
        // heard was not cleared, so the error follows the first ad's show and closed.
        missing.show();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("show", "closed", "error " + AdConstants.AD_REQUEST_PARSEDATA_FAIL.code), heard);

        // The strategy switch plus a web template on the AdInfo make show open
        // InteractiveWebAdActivity.
        AdStrategyConfig.getInstance().parseConfig("{\"klevinsdk\":{\"interstitial_web_enable\":1}}");
        AdInfo template = cached(105);
        template.setWebTemplate("<div id=\"ad\">Game 105</div>");
        InterstitialAd web = new InterstitialAdImpl(new InterstitialAdRequest.Builder().posId(30008).build(), template);
        heard.clear();
        web.setListener(new InterstitialAd.InterstitialAdListener() {
            // Appends a suffix to any callback that runs off the main looper, so the plain
            // expected list proves that all three ran on the main thread.
            private void onMain(String what) {
                heard.add(what + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
            }
            @Override public void onAdShow() { onMain("show"); }
            @Override public void onAdClick() { onMain("click"); }
            @Override public void onAdClosed() { onMain("closed"); }
            @Override public void onAdError(int code, String message) { onMain("error " + code); }
        });
        web.show();
        org.robolectric.android.controller.ActivityController<InterstitialWebAdActivity> webPage =
                Robolectric.buildActivity(InterstitialWebAdActivity.class, shadowOf(app).getNextStartedActivity())
                        .setup();
        JsBridge bridge = bridgeOf(webPage.get());
        // ad_ready alone adds nothing. The impression, click and close events yield show, click
        // and closed in that order.
        event(bridge, "ad_ready");
        event(bridge, "ad_impression");
        event(bridge, "ad_clicked");
        event(bridge, "ad_close");
        runUntil(() -> webPage.get().isFinishing());
        // The web view is still attached when the activity starts finishing.
        assertTrue(webViewOf(webPage.get()).isAttachedToWindow());
        webPage.pause().stop().destroy();
        assertEquals(List.of("show", "click", "closed"), heard);
    }

    private static WebView webViewOf(Object owner) throws Exception {
        // Reads the private webAdView field of the owner's own class, so it works for both an
        // activity and NativeExpressAdImpl. It throws NoSuchFieldException if the class lacks that
        // field.
        Field field = owner.getClass().getDeclaredField("webAdView");
        field.setAccessible(true);
        return (WebView) ((WebAdView) field.get(owner)).getAdWebView().getWebView();
    }

    /** The JS bridge of the page that the owner's WebAdView shows, ready as the page's script makes it. */
    private static JsBridge bridgeOf(Object owner) throws Exception {
        JsBridge bridge = (JsBridge) shadowOf(webViewOf(owner)).getJavascriptInterface(JsBridge.INTERFACE_NAME);
        // Marks the bridge ready, as the page's script would, before any event is posted.
        bridge.onReady();
        return bridge;
    }

    private NativeExpressAdImpl expressAd() throws Exception {
        // Template 201 is cached and given an inline web template, then rendered. Every listener
        // callback records into heard.
        AdInfo info = cached(201);
        info.setWebTemplate("<div id=\"ad\">Game 201</div>");
        NativeExpressAdImpl ad = new NativeExpressAdImpl(new NativeExpressAdRequest.Builder().posId(30008).build(), info);
        ad.setInteractionListener(new NativeExpressAd.AdInteractionListener() {
            @Override public void onRenderSuccess(NativeExpressAd a, View view) { heard.add("rendered"); }
            @Override public void onRenderFailed(NativeExpressAd a, int code, String message) { heard.add("failed " + code); }
            @Override public void onAdShow(NativeExpressAd a) { heard.add("show"); }
            @Override public void onAdClick(NativeExpressAd a) { heard.add("click"); }
            @Override public void onAdClosed(NativeExpressAd a) { heard.add("closed"); }
        });
        ad.render();
        return ad;
    }

    private static void event(JsBridge page, String type) {
        // Builds a bridge message for the klevin_events handler. The type is inserted unescaped,
        // so it must not contain quotes.
        page.postMessage("{\"handlerName\":\"klevin_events\",\"data\":{\"type\":\"" + type + "\"},\"callbackId\":\"cb\"}");
    }

    @Test
    public void anExpressAdRendersFailsOrTimesOut() throws Exception {
        NativeExpressAdImpl ad = expressAd();
        JsBridge page = bridgeOf(ad);
        // Render success waits for ad_ready, and show waits for ad_impression, so each event is
        // followed by a wait for its callback.
        event(page, "ad_ready");
        runUntil(() -> heard.contains("rendered"));
        event(page, "ad_impression");
        runUntil(() -> heard.contains("show"));
        assertTrue(ad.getExpressAdView() != null);
        event(page, "ad_close");
        runUntil(() -> heard.contains("closed"));
        assertEquals(List.of("rendered", "show", "closed"), heard);

        heard.clear();
        // A fresh ad whose page reports ad_load_failed fails rendering with AD_WEB_LOAD_FAILED and
        // reports nothing else.
        event(bridgeOf(expressAd()), "ad_load_failed");
        runUntil(() -> !heard.isEmpty());
        assertEquals(List.of("failed " + AdConstants.AD_WEB_LOAD_FAILED.code), heard);

        heard.clear();
        // This third ad receives no events at all. Six seconds of main-looper time let the render
        // timeout fire with AD_WEB_RENDER_TIMEOUT.
        expressAd();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(List.of("failed " + AdConstants.AD_WEB_RENDER_TIMEOUT.code), heard);
    }

    @Test
    public void theScriptErrorFilterCountsErrorsAndUncaughtOnes() {
        assertTrue(ScriptErrorFilter.isScriptError(new JsError(JsError.ErrorLevel.ERROR, "bad", "a.js", 3)));
        // A LOG-level message still counts when it reports an uncaught error. The plain log line
        // below does not.
        assertTrue(ScriptErrorFilter.isScriptError(new JsError(JsError.ErrorLevel.LOG,
                "Uncaught ReferenceError: x is not defined", "a.js", 4)));
        assertFalse(ScriptErrorFilter.isScriptError(new JsError(JsError.ErrorLevel.LOG, "loaded", "a.js", 5)));
    }
}
