/*
 * Drives native image and video ads through their views inside a Robolectric activity, with a
 * local AdServer serving creatives, track hits and APK files. setUp initializes the SDK, builds an
 * activity whose content is a vertical LinearLayout screen, and clears NativeViewUtils so no
 * player from an earlier test remains. show() adds the ad view and a click view to screen and
 * registers them, interaction callbacks append strings to heard, and tracked() lists the /track/
 * hits from the server's log. runUntil pairs real sleeps with fake looper time so download threads
 * and posted UI work both progress.
 */
package com.tencent.klevin.ads.nativ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeViewUtils;
import com.tencent.klevin.ads.widget.video.DownloadNotifier;
import com.tencent.klevin.ads.widget.video.NativeVideoPresenter;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.download.DownloadManager;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
    private AdServer server;
    private Application app;
    private Activity activity;
    /**
     * Holds the vertical layout set as the activity's content; each test adds its ad views here.
     */
    private LinearLayout screen;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        SdkReset.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
        NativeViewUtils.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper, its clock going on, until the condition holds (or 10 s of the fake clock). */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop never fails by itself. A condition that stays false just runs all 200 rounds,
        // which two tests use to pass a fixed stretch of time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private AdInfo ad(Sspservice.Ad ad) {
        // Every ad here uses request id "req-9" and posId 30008, and is parsed before use.
        AdInfo info = new AdInfo("req-9", 30008, ad);
        info.parse();
        return info;
    }

    /** Caches the creative first, so the player knows the file: a 15 s video. */
    private AdInfo videoAd() throws InterruptedException {
        AdInfo info = ad(server.ad(202));
        CountDownLatch cached = new CountDownLatch(1);
        // onFailed does nothing, so a failed cache shows up as the 10 s await running out and the
        // assert failing.
        info.cacheAd(new AdInfo.ICachedCallback() {
            @Override
            public void onCached(AdInfo adInfo) {
                cached.countDown();
            }

            @Override
            public void onFailed() {
            }
        });
        assertTrue(cached.await(10, TimeUnit.SECONDS));
        // Media info is keyed on the cached local file, so it can only be registered after caching
        // has produced that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.getCreativeLocalFile()),
                new ShadowMediaPlayer.MediaInfo(15000, 0));
        return info;
    }

    private static NativeAdRequest request(int autoDownloadPolicy) {
        // All tests pass 0 as the auto-download policy.
        return new NativeAdRequest.Builder().posId(30008).autoDownloadPolicy(autoDownloadPolicy).build();
    }

    /**
     * Each callback appends one word, and errors carry their code, e.g. "error 15002".
     */
    private final NativeAd.AdInteractionListener interaction = new NativeAd.AdInteractionListener() {
        @Override public void onAdShow(NativeAd ad) { heard.add("show"); }
        @Override public void onAdClick(NativeAd ad, View view) { heard.add("click"); }
        @Override public void onDetailClick(NativeAd ad, View view) { heard.add("detail"); }
        @Override public void onAdError(NativeAd ad, int code, String message) { heard.add("error " + code); }
    };

    private List<String> tracked() {
        List<String> hits = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith("GET /track/")) {
                // The prefix is stripped, so hits compare as e.g. "imp?event=ad_imp&w=...".
                hits.add(request.substring("GET /track/".length()));
            }
        }
        return hits;
    }

    private View show(NativeAd ad, View clickView) {
        View adView = ad.getAdView();
        screen.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The click view gets a fixed 200 by 80 size below the ad view.
        screen.addView(clickView, new LinearLayout.LayoutParams(200, 80));
        // screen is the container, and the click view is the only clickable view registered.
        ad.registerAdInteractionViews(activity, screen, Collections.singletonList(clickView), interaction);
        return adView;
    }

    @Test
    public void anImageAdShowsItsImageReportsExposureOnceAndHandlesClicks() throws Exception {
        NativeImageAd ad = new NativeImageAd(request(0), ad(server.ad(201)));
        View button = new View(activity);
        FrameLayout adView = (FrameLayout) show(ad, button);
        runUntil(() -> heard.contains("show"));
        // The image is fetched from the server once.
        assertEquals("the image shown is the cached file", 1,
                server.requests().stream().filter(r -> r.equals("GET /files/ad201.png")).count());
        runUntil(() -> tracked().stream().anyMatch(h -> h.startsWith("imp")));
        // The exposure hit carries the screen's width and height as w and h.
        assertTrue(tracked().contains("imp?event=ad_imp&w=" + screen.getWidth() + "&h=" + screen.getHeight()));

        // A second of looper time passes before the taps. The two taps come with no looper time
        // between them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        button.performClick();
        button.performClick();
        // The accepted tap starts a download task for the ad's download URL.
        runUntil(() -> !DownloadManager.getInstance().getAllTasks().isEmpty());
        assertEquals("the second tap fell in the throttle window", List.of("show", "click"), heard);
        assertEquals(ad(server.ad(201)).getDownloadUrl(), DownloadManager.getInstance().getAllTasks().get(0).getUrl());
        runUntil(() -> tracked().stream().anyMatch(h -> h.startsWith("click")));
        assertTrue(tracked().contains("click?event=ad_click&duration=0"));

        // Ten more seconds of looper time still leave exactly one exposure hit.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("exposure is reported once", 1, tracked().stream().filter(h -> h.startsWith("imp")).count());
    }

    @Test
    public void anImageThatFailsToLoadOrAnExpiredAdReportsNoExposure() throws Exception {
        Sspservice.Ad broken = server.ad(201);
        // Pointing the image at a missing file gives the image-download error, no show callback
        // and no track hit.
        broken.image.url = server.url() + "files/missing.png";
        show(new NativeImageAd(request(0), ad(broken)), new View(activity));
        // A condition that is always false spends the full 10 s of fake time.
        runUntil(() -> false);
        assertEquals("the image's error and no show", List.of("error " + AdConstants.AD_IMAGE_DOWNLOAD_ERROR.code),
                heard);
        assertTrue(tracked().isEmpty());
        screen.removeAllViews();
        heard.clear();

        // An expire time of 0 makes the ad expired at once. After 13 s of looper time there are
        // still no callbacks and no hits.
        AdStrategyConfig.getInstance().parseConfig("{\"klevinsdk\":{\"ad_expire_time\":0}}");
        NativeImageAd ad = new NativeImageAd(request(0), ad(server.ad(201)));
        FrameLayout adView = (FrameLayout) show(ad, new View(activity));
        runUntil(() -> false);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(heard.isEmpty());
        assertTrue(tracked().isEmpty());
    }

    @Test
    public void detailViewsTellTheAppAndDownloadViewsDownload() throws Exception {
        NativeVideoAd ad = new NativeVideoAd(request(0), ad(server.ad(202)));
        View detail = new View(activity);
        View download = new View(activity);
        // Detail views and download views are registered separately. A detail tap only reports
        // "detail" and starts no download, while a download tap reports "click" and starts a task.
        ad.registerAdInteractionViews(activity, screen, Collections.singletonList(detail),
                Collections.singletonList(download), interaction);
        detail.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("detail"), heard);
        assertTrue(DownloadManager.getInstance().getAllTasks().isEmpty());
        download.performClick();
        runUntil(() -> !DownloadManager.getInstance().getAllTasks().isEmpty());
        assertEquals(List.of("detail", "click"), heard);
    }

    @Test
    public void dislikeAndTheDownloadStatesReachTheApp() throws Exception {
        NativeImageAd ad = new NativeImageAd(request(0), ad(server.ad(201)));
        View dislike = new View(activity);
        // The dislike listener adds its word as soon as the view is tapped.
        ad.registerAdDislikeViews(Collections.singletonList(dislike), view -> heard.add("dislike"));
        dislike.performClick();
        // Setting a download listener first reports the idle state.
        ad.setDownloadListener(new AppDownloadListener() {
            @Override public void onIdle() { heard.add("idle"); }
            @Override public void onDownloadStart(long total, String fileName, String appName) { heard.add("start " + appName); }
            @Override public void onDownloadActive(long total, long current, String fileName, String appName) { heard.add("active"); }
            @Override public void onDownloadPaused(long total, long current, String fileName, String appName) { heard.add("paused"); }
            @Override public void onDownloadFailed(long total, long current, String fileName, String appName) { heard.add("failed"); }
            @Override public void onDownloadFinished(long total, String fileName, String appName) { heard.add("finished " + total); }
            @Override public void onInstalled(String fileName, String appName) { heard.add("installed"); }
        });
        runUntil(() -> heard.contains("idle"));
        // The served file is 200000 bytes, so finished reports a total of 200000.
        byte[] apk = new byte[200000];
        server.addFile("game201.apk", apk);
        String url = ad(server.ad(201)).getDownloadUrl();
        DownloadManager.getInstance().startDownload(url, "game201.apk");
        runUntil(() -> heard.stream().anyMatch(h -> h.startsWith("finished")));
        // Deleting the download returns the state to idle. lastIndexOf("idle") > 1 waits for that
        // second idle, since the first sits at index 1 after "dislike".
        DownloadManager.getInstance().deleteDownload(url, "game201.apk");
        runUntil(() -> heard.lastIndexOf("idle") > 1);
        // The number of active reports depends on progress timing, so they are dropped before
        // comparing.
        heard.removeIf(h -> h.equals("active"));
        // The download start carries the app name "Game 201".
        assertEquals(List.of("dislike", "idle", "start Game 201", "finished 200000", "idle"), heard);
    }

    @Test
    public void aVideoAdPlaysByPolicyAndVisibilityTracksItsQuartersAndCompletes() throws Exception {
        AdInfo info = videoAd();
        // Policies 2 and 0 are each tried on a fresh ad over the same cached info. Without Wi-Fi,
        // neither may send a play_start hit.
        for (int policy : new int[] {2, 0}) {
            NativeVideoAd ad = new NativeVideoAd(request(0), info);
            ad.setAutoPlayPolicy(policy);
            show(ad, new View(activity));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertFalse("policy " + policy + " off Wi-Fi does not play", tracked().stream().anyMatch(h -> h.contains("play_start")));
            // The ad is destroyed and the screen cleared before the next policy is tried.
            ad.destroy();
            screen.removeAllViews();
        }
        NativeVideoAd ad = new NativeVideoAd(request(0), info);
        ad.setVideoAdListener(new NativeAd.VideoAdListener() {
            @Override public void onVideoCached(NativeAd nativeAd) { heard.add("cached"); }
            @Override public void onVideoLoad(NativeAd nativeAd) { heard.add("load"); }
            @Override public void onVideoStartPlay(NativeAd nativeAd) { heard.add("start"); }
            @Override public void onVideoPaused(NativeAd nativeAd) { heard.add("paused"); }
            @Override public void onVideoComplete(NativeAd nativeAd) { heard.add("complete"); }
            @Override public void onVideoError(int what, int extra) { heard.add("error"); }
            @Override public void onProgressUpdate(int position, int duration) { }
        });
        // Policy 1 plays regardless of network, as the presenter test below expects.
        ad.setAutoPlayPolicy(1);
        View adView = show(ad, new View(activity));
        runUntil(() -> heard.contains("start"));
        // Hiding the view pauses playback and showing it again resumes. The hits read start,
        // pause, resume, the three quarters and complete.
        adView.setVisibility(View.GONE);
        runUntil(() -> heard.contains("paused"));
        adView.setVisibility(View.VISIBLE);
        runUntil(() -> heard.contains("complete"));
        runUntil(() -> tracked().stream().anyMatch(h -> h.contains("play_complete")));
        List<String> plays = new ArrayList<>();
        for (String hit : tracked()) {
            if (hit.startsWith("play?event=")) {
                // Only the suffix after "ad_apk_play_" is kept, e.g. "one_half".
                plays.add(hit.substring("play?event=ad_apk_play_".length()));
            }
        }
        assertEquals(List.of("start", "pause", "resume", "one_quarter", "one_half", "three_quarter", "complete"),
                plays);
        assertTrue(heard.containsAll(List.of("cached", "start", "paused", "complete")));
    }

    @Test
    public void aMissingVideoFileShowsTheError() throws Exception {
        Sspservice.Ad broken = server.ad(202);
        // A missing video file gives error 15002 and shows the error text in the controller.
        broken.video.url = server.url() + "files/missing.mp4";
        NativeVideoAd ad = new NativeVideoAd(request(0), ad(broken));
        ad.setAutoPlayPolicy(1);
        // Here the views are registered before the ad view is added to the screen, the reverse of
        // show().
        ad.registerAdInteractionViews(activity, screen, Collections.singletonList(new View(activity)), interaction);
        View adView = ad.getAdView();
        screen.addView(adView);
        runUntil(() -> heard.stream().anyMatch(h -> h.startsWith("error")));
        assertTrue(heard.toString(), heard.contains("error 15002"));
        // The controller is the ad view's second child.
        assertTrue(errorShown((ViewGroup) ((ViewGroup) adView).getChildAt(1)));
    }

    private static boolean errorShown(ViewGroup controller) {
        boolean errorShown = false;
        for (int i = 0; i < controller.getChildCount(); i++) {
            View child = controller.getChildAt(i);
            // A visible TextView that is not a Button counts only if its text contains "can't be
            // played".
            if (child instanceof android.widget.TextView && !(child instanceof android.widget.Button)
                    && child.getVisibility() == View.VISIBLE) {
                errorShown |= ((android.widget.TextView) child).getText().toString().contains("can't be played");
            }
        }
        return errorShown;
    }

    @Test
    public void theDetailPageTakesThePlayerAndGivesItBack() throws Exception {
        NativeVideoAd ad = new NativeVideoAd(request(0), videoAd());
        ad.setAutoPlayPolicy(1);
        View adView = show(ad, new View(activity));
        // The test waits until the ad view holds its two children, player and controller, and
        // playback has a positive duration.
        runUntil(() -> ((ViewGroup) adView).getChildCount() == 2 && ad.getPlayDuration() > 0);
        // Tapping the ad view starts the detail activity and empties the ad view, leaving 0
        // children.
        adView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeAdDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, ((ViewGroup) adView).getChildCount());
        assertTrue(heard.contains("detail"));

        org.robolectric.android.controller.ActivityController<NativeAdDetailActivity> detail =
                Robolectric.buildActivity(NativeAdDetailActivity.class, intent).setup();
        // While the detail page is alive it holds the video view. Destroying the page puts both
        // children back and clears the media view.
        assertNotNull(NativeViewUtils.getVideoView());
        assertTrue(NativeViewUtils.isInDetailPage(NativeViewUtils.getVideoView()));
        detail.pause().stop().destroy();
        assertEquals(2, ((ViewGroup) adView).getChildCount());
        assertEquals(null, NativeViewUtils.getMediaView());
    }

    @Test
    public void thePresentersPlayModesFollowTheNetwork() {
        NativeVideoPresenter presenter = new NativeVideoPresenter();
        presenter.init(activity, ad(server.ad(202)), screen);
        android.net.ConnectivityManager connectivity =
                (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {android.net.ConnectivityManager.TYPE_MOBILE, android.net.ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
            boolean wifi = type == android.net.ConnectivityManager.TYPE_WIFI;
            for (int mode : new int[] {0, 1, 2}) {
                presenter.setPlayMode(mode);
                // Mode 1 always auto-plays, mode 0 only on Wi-Fi, and mode 2 never. On mobile,
                // only mode 1 gives true.
                assertEquals("mode " + mode + (wifi ? " on Wi-Fi" : " on mobile"), mode == 1 || (mode == 0 && wifi),
                        presenter.canAutoPlay());
            }
        }
    }

    @Test
    public void thePresentersVideoKeepsItsRatioAndShowsAFailedDownload() {
        NativeVideoPresenter presenter = new NativeVideoPresenter();
        presenter.init(activity, ad(server.ad(202)), screen);
        // In a 400 by 400 box, a 640x360 video scales to full width, so its height is 400 × 360 /
        // 640 = 225.
        presenter.buildVideoView(0, 0, 400, 400);
        ViewGroup video = (ViewGroup) ((ViewGroup) presenter.getView()).getChildAt(0);
        video.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals("640x360 in 400x400", 225, video.getChildAt(0).getMeasuredHeight());

        // A failed download with code 15002 makes the controller show the error text.
        presenter.onVideoDownloadFailed(15002, "download failed");
        ViewGroup controller = (ViewGroup) ((ViewGroup) presenter.getView()).getChildAt(1);
        assertTrue(errorShown(controller));
    }

    @Test
    public void theDownloadNotifierTellsThePageAndTheListener() throws Exception {
        AdInfo info = ad(server.ad(201));
        server.addFile("game201.apk", new byte[150000]);
        com.tencent.klevin.ads.widget.webview2.AdWebView web =
                new com.tencent.klevin.ads.widget.webview2.WebViewBuilder(activity, info).build();
        android.webkit.WebView page = (android.webkit.WebView) web.getWebView();
        // The bridge is marked loaded before the notifier is made, so status messages can reach
        // the page.
        web.getJsBridge().onBridgeLoaded();
        DownloadNotifier notifier = new DownloadNotifier(info, new AppDownloadListener() {
            @Override public void onIdle() { heard.add("idle"); }
            @Override public void onDownloadStart(long total, String fileName, String appName) { heard.add("start"); }
            // Active reports are ignored, so the list holds only start and finished.
            @Override public void onDownloadActive(long total, long current, String fileName, String appName) { }
            @Override public void onDownloadPaused(long total, long current, String fileName, String appName) { heard.add("paused"); }
            @Override public void onDownloadFailed(long total, long current, String fileName, String appName) { heard.add("failed"); }
            @Override public void onDownloadFinished(long total, String fileName, String appName) { heard.add("finished " + fileName); }
            @Override public void onInstalled(String fileName, String appName) { heard.add("installed"); }
        }, web.getJsBridge());
        // The notifier is registered before the download starts, so it hears the start.
        notifier.register();
        DownloadManager.getInstance().startDownload(info.getDownloadUrl(), "game201.apk");
        runUntil(() -> heard.stream().anyMatch(h -> h.startsWith("finished")));
        assertEquals(List.of("start", "finished game201.apk"), heard);
        // The last JavaScript sent to the page carries the download-status handler name and the
        // download_complete action.
        String sent = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(sent, sent.contains("\"handlerName\":\"klevin_app_downloads_status\"")
                && sent.contains("\"action\":\"download_complete\""));
    }
}
