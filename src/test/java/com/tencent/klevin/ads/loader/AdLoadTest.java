/*
 * Loads every ad type end to end through AdLoadDispatcher against a local AdServer, and checks
 * load failures, the ticket that replaces device fields, a read timeout and a splash wait timeout.
 * setUp resets the SDK, clears the ticket, fixes ANDROID_ID, maps seven posIds to server sample
 * ads and serves a strategy. start() must run before a load can succeed: it initializes the SDK
 * and waits until the config read reaches the server. Listener callbacks append strings to heard,
 * which tests compare after runUntil has let worker threads and the main looper progress.
 */
package com.tencent.klevin.ads.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.ad.NativeExpressAd;
import com.tencent.klevin.ads.ad.NativeExpressAdRequest;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.nativ.NativeImageAd;
import com.tencent.klevin.ads.nativ.NativeVideoAd;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.SdkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdLoadTest {
    private AdServer server;
    private Application app;
    /**
     * The list is synchronized because tests read it while runUntil lets other threads and the
     * looper run.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        SdkReset.newProcess();
        // The ticket is cleared so the first ad request carries device fields, not a ticket left
        // by an earlier test.
        SdkInfo.ticket = "";
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is set so the ticket test can expect its MD5 in dc15.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = AdServer.start();
        // Each pair is a posId and the server ad it serves; for example, {1003, 301} makes posId
        // 1003 answer with ad 301.
        long[][] placements = {{1001, 100}, {1002, 102}, {1003, 301}, {1004, 104}, {1005, 201}, {1006, 202},
                {1007, 201}};
        for (long[] placement : placements) {
            server.place(placement[0], placement[1]);
        }
        // The strategy is built from ads 201 and 301. The interactive test expects template301
        // from it.
        server.serveStrategy(server.strategyFor(201, 301));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() throws InterruptedException {
        KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
        // Loads need the config read to have been sent. The extra 200 ms gives its answer time
        // before the first load.
        runUntil(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/ad_conf/read")));
        Thread.sleep(200);
    }

    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds, each a 20 ms real sleep plus 20 ms of looper clock, so about 5 s.
        // The loop stops early once the condition holds, and never fails by itself; the caller's
        // asserts do.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private void error(int code, String message) {
        heard.add("error " + code + " " + message);
    }

    private SplashAd.SplashAdLoadListener splashListener() {
        return new SplashAd.SplashAdLoadListener() {
            // For the sample splash ad, getAdType is expected to be 0, giving "splash 0".
            @Override public void onAdLoaded(SplashAd ad) { heard.add("splash " + ad.getAdType()); }
            @Override public void onTimeOut() { heard.add("timeout"); }
            @Override public void onAdLoadError(int code, String message) { error(code, message); }
        };
    }

    private void loadSplash(long posId) {
        AdLoadDispatcher.getInstance().load(new SplashAdLoader(new SplashAdRequest.Builder().posId(posId).build(),
                splashListener()));
    }

    @Test
    public void eachTypeLoadsFromTheServer() throws Exception {
        start();
        loadSplash(1001);
        AdLoadDispatcher.getInstance().load(new RewardAdLoader(new RewardAdRequest.Builder().posId(1002).build(),
                new RewardAd.RewardAdLoadListener() {
                    // A reward load adds two strings, one when loaded and one when its video is
                    // prepared.
                    @Override public void onAdLoaded(RewardAd ad) { heard.add("reward " + ad.isValid()); }
                    @Override public void onVideoPrepared(RewardAd ad) { heard.add("reward prepared"); }
                    @Override public void onAdLoadError(int code, String message) { error(code, message); }
                }));
        AdLoadDispatcher.getInstance().load(new InterstitialAdLoader(new InterstitialAdRequest.Builder().posId(1004)
                .build(), new InterstitialAd.InterstitialAdLoadListener() {
                    @Override public void onAdLoaded(InterstitialAd ad) { heard.add("interstitial " + ad.isValid()); }
                    @Override public void onAdLoadError(int code, String message) { error(code, message); }
                }));
        // posIds 1005 and 1006 map to ads 201 and 202, each asked for 2 ads. One load yields
        // NativeImageAd and the other NativeVideoAd.
        for (long posId : new long[] {1005, 1006}) {
            AdLoadDispatcher.getInstance().load(new NativeAdLoader(new NativeAdRequest.Builder().posId(posId)
                    .adCount(2).build(), new NativeAd.NativeAdLoadListener() {
                        @Override public void onAdLoaded(List<NativeAd> ads) {
                            heard.add("native " + ads.size() + " " + ads.get(0).getClass().getSimpleName());
                        }
                        @Override public void onAdLoadError(int code, String message) { error(code, message); }
                    }));
        }
        AdLoadDispatcher.getInstance().load(new NativeExpressAdLoader(new NativeExpressAdRequest.Builder().posId(1007)
                .build(), new NativeExpressAd.NativeExpressAdLoadListener() {
                    @Override public void onAdLoaded(List<NativeExpressAd> ads) { heard.add("express " + ads.size()); }
                    @Override public void onAdLoadError(int code, String message) { error(code, message); }
                }));
        // Six loads produce seven strings, because the reward load reports twice.
        runUntil(() -> heard.size() >= 7);
        // Callbacks arrive in no fixed order, so the list is sorted before comparing.
        Collections.sort(heard);
        assertEquals(List.of("express 1", "interstitial true", "native 2 " + NativeImageAd.class.getSimpleName(),
                "native 2 " + NativeVideoAd.class.getSimpleName(), "reward prepared", "reward true", "splash 0"), heard);
        Sspservice.SspRequestComp first = server.adRequests().get(0);
        assertEquals(30008, first.app.appId);
        // The first ad request carries the configured appId 30008 and exactly one position.
        assertEquals(1, first.position.length);
    }

    @Test
    public void anInteractiveRewardPageLoadsTheStrategysTemplate() throws Exception {
        start();
        RewardAd[] loaded = new RewardAd[1];
        AdLoadDispatcher.getInstance().load(new RewardAdLoader(new RewardAdRequest.Builder().posId(1003).build(),
                new RewardAd.RewardAdLoadListener() {
                    @Override public void onAdLoaded(RewardAd ad) { loaded[0] = ad; }
                    @Override public void onVideoPrepared(RewardAd ad) { }
                    @Override public void onAdLoadError(int code, String message) { error(code, message); }
                }));
        runUntil(() -> loaded[0] != null);
        // show() only records the start of InteractiveActivity, so the test builds that activity
        // from the recorded intent.
        loaded[0].show();
        InteractiveActivity page = Robolectric.buildActivity(InteractiveActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0);
        // The page loads template301.html from the server's files.
        assertEquals(server.url() + "files/template301.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aTicketFromTheServerReplacesTheDeviceFields() throws Exception {
        start();
        loadSplash(1001);
        // The second load waits for the first answer, which supplies the ticket the second request
        // carries.
        runUntil(() -> !heard.isEmpty());
        loadSplash(1001);
        runUntil(() -> heard.size() >= 2);
        List<Sspservice.SspRequestComp> requests = server.adRequests();
        // Without a ticket, the request sends device fields, with dc15 holding the MD5 of
        // ANDROID_ID and an empty sdkTicket.
        assertEquals(com.tencent.klevin.utils.Md5Utils.md5("a1b2c3d4e5f60718"), requests.get(0).device.dc15);
        assertTrue(requests.get(0).sdkTicket.isEmpty());
        // With a ticket, the device block is left out. sdkTicket is base64url text of the server's
        // ticket joined to the request timestamp, e.g. "ticket-1:" plus the timestamp.
        assertNull(requests.get(1).device);
        String ticket = new String(android.util.Base64.decode(requests.get(1).sdkTicket,
                android.util.Base64.URL_SAFE), java.nio.charset.StandardCharsets.UTF_8);
        assertEquals("ticket-1:" + requests.get(1).timestamp, ticket);
    }

    @Test
    public void loadsFailForEachReasonTheCodeKnows() throws Exception {
        // This load happens before start(), so the SDK is uninitialized and gives the first error.
        loadSplash(1001);
        start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is gone for one load only and is restored at once; the idle below delivers
        // its posted error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        loadSplash(1001);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowLooper.idleMainLooper();

        // Code 1110 maps to the app-id message, while an unknown code such as 4242 keeps its
        // number with the generic message.
        server.answerAdsWithCode(1110);
        loadSplash(1001);
        runUntil(() -> heard.size() >= 3);
        server.answerAdsWithCode(4242);
        loadSplash(1001);
        runUntil(() -> heard.size() >= 4);
        server.answerAdsWithCode(null);
        // posId 9999 has no placement, so the answer holds no ad.
        loadSplash(9999);
        runUntil(() -> heard.size() >= 5);
        // Three bytes that do not parse give the parse-exception error, and an empty body counts
        // as no ad response. Passing null then restores normal answers.
        server.answerAdsWith(new byte[] {(byte) 0xff, 1, 2});
        loadSplash(1001);
        runUntil(() -> heard.size() >= 6);
        server.answerAdsWith(new byte[0]);
        loadSplash(1001);
        runUntil(() -> heard.size() >= 7);
        server.answerAdsWith(null);

        // With no ANDROID_ID and no ticket, the load fails with the OAID-uninitialized code.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        SdkInfo.ticket = "";
        loadSplash(1001);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("error " + AdConstants.SDK_INIT_UNINITIALIZED.code + " " + AdConstants.SDK_INIT_UNINITIALIZED.message,
                "error " + AdConstants.SDK_NETWORK_NOTREACHABLE.code + " " + AdConstants.SDK_NETWORK_NOTREACHABLE.message,
                "error 1110 " + AdConstants.SSP_APPID_EXCEPTION.message,
                "error 4242 其他错误",
                "error " + AdConstants.AD_REQUEST_NOADRESPONSE.code + " " + AdConstants.AD_REQUEST_NOADRESPONSE.message,
                "error " + AdConstants.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.code + " "
                        + AdConstants.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.message,
                "error " + AdConstants.AD_REQUEST_NOADRESPONSE.code + " " + AdConstants.AD_REQUEST_NOADRESPONSE.message,
                "error " + AdConstants.OAID_INIT_UNINITIALIZED.code + " " + AdConstants.OAID_INIT_UNINITIALIZED.message),
                heard);
    }

    @Test
    public void anAnswerThatStallsPastTheReadTimeoutFailsTheLoad() throws Exception {
        start();
        // Answers are held for 17 s. The load is expected to fail with the interrupted code rather
        // than wait.
        server.delayAdAnswers(17000);
        loadSplash(1001);
        // Up to five runUntil rounds of about 5 s real time each, stopping once anything is heard.
        for (int i = 0; i < 5 && heard.isEmpty(); i++) {
            runUntil(() -> !heard.isEmpty());
        }
        assertEquals(List.of("error " + AdConstants.AD_REQUEST_INTERRUPTED.code + " "
                + AdConstants.AD_REQUEST_INTERRUPTED.message), heard);
    }

    @Test
    public void aSplashLoadThatWaitsTooLongTimesOut() throws Exception {
        start();
        server.throttle(0);
        SplashAdLoader loader = new SplashAdLoader(new SplashAdRequest.Builder().posId(1001).build(), splashListener());
        // With a load wait time of 1, the listener must hear timeout and never a loaded splash,
        // even after the extra 300 ms and 100 ms of looper time below give a late answer room to
        // arrive.
        loader.setLoadWaitTime(1);
        AdLoadDispatcher.getInstance().load(loader);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        runUntil(() -> !heard.isEmpty());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(heard.toString(), heard.contains("timeout"));
        assertFalse(heard.contains("splash 0"));
    }
}
