/*
 * Drives the ad SDK as an app would, under Robolectric. The test first fills AdServer with
 * placements, a strategy and a downloadable file, then starts the SDK with the server's URL and
 * lets it run for a second. Each ad kind is then loaded through AdLoadDispatcher; its listener
 * stores the ad in the shared loaded slot, and awaitLoaded advances the main looper in 50 ms steps
 * until the slot fills, then empties it, so loads must be awaited one at a time. Full-screen ads
 * are followed into the activity they start by showPage, video ads first get media info from
 * latestVideoPlays, and the run ends by printing the /track/ requests and stopping the server.
 */
package com.tencent.klevin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.AppDownloadListener;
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
import com.tencent.klevin.ads.loader.AdLoadDispatcher;
import com.tencent.klevin.ads.loader.InterstitialAdLoader;
import com.tencent.klevin.ads.loader.NativeAdLoader;
import com.tencent.klevin.ads.loader.NativeExpressAdLoader;
import com.tencent.klevin.ads.loader.RewardAdLoader;
import com.tencent.klevin.ads.loader.SplashAdLoader;
import com.tencent.klevin.base.config.AdStrategyConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Does the app's part and no more: Robolectric is the device and the stand-in server is the ad server. The app starts
 * the SDK pointed at the server, loads each kind of ad through AdLoadDispatcher and shows it, reports one win price and
 * lets one tap start an app download; it prints what the listeners hear and the tracking hits that reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {
    /**
     * One slot shared by every load listener and awaitLoaded: a listener writes it and awaitLoaded
     * reads and clears it, so a second load started before the first is awaited would overwrite
     * the first ad.
     */
    private final Object[] loaded = new Object[1];

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AdSdkExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void loadAndShowEachType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            // Each pair is a position id and the number the server places it with; the loads below
            // use the position ids, and 201 and 301 are the two numbers the served strategy is
            // made for and whose template URLs are printed after start-up.
            long[][] placements = {{2001, 100}, {2002, 102}, {2003, 301}, {2004, 104}, {2005, 201}, {2006, 202},
                    {2007, 201}};
            for (long[] placement : placements) {
                server.place(placement[0], placement[1]);
            }
            server.serveStrategy(server.strategyFor(201, 301));
            // The file served as game201.apk is 100000 zero bytes, so its length is known in
            // advance.
            server.addFile("game201.apk", new byte[100000]);
            // the device's part: an Android ID
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            // The server is filled before init, so anything the SDK requests during the idle
            // second that follows is already being served.
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
            // 1000 ms is 20 looper steps of 50 ms, with 10 ms of real sleep each.
            idleFor(1000);
            AdStrategyConfig strategy = AdStrategyConfig.getInstance();
            // The splash skip time is read for number 100, the one placed with splash position
            // 2001.
            System.out.println("== the SDK started; its strategy: splash skip " + strategy.getSplashSkipTime(100)
                    + " s, download dialog " + strategy.isDownloadDialogEnabled() + ", template 201 at "
                    + strategy.getTemplateUrl(201) + ", template 301 at " + strategy.getTemplateUrl(301));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            System.out.println("== a splash ad (position 2001)");
            // The loader wraps the request and listener, the dispatcher runs it, and awaitLoaded
            // below picks the ad out of loaded.
            AdLoadDispatcher.getInstance().load(new SplashAdLoader(new SplashAdRequest.Builder().posId(2001).build(),
                    new SplashAd.SplashAdLoadListener() {
                        @Override public void onAdLoaded(SplashAd ad) { heard("loaded"); loaded[0] = ad; }
                        @Override public void onTimeOut() { heard("timed out"); }
                        @Override public void onAdLoadError(int code, String message) { heard("load error " + code); }
                    }));
            // T is inferred from the declared type, so the unchecked cast in awaitLoaded is
            // checked at this assignment; null comes back if no ad arrived within the wait.
            SplashAd splash = awaitLoaded();
            System.out.println("  eCPM " + splash.getECPM() + "; the app reports its win at that price");
            // Reports the win at exactly the eCPM the ad gave.
            splash.reportWinPrice(splash.getECPM());
            splash.registerAdInteractionListener(activity, new SplashAd.SplashAdListener() {
                @Override public void onAdShow() { heard("shown"); }
                @Override public void onAdClick() { heard("clicked"); }
                @Override public void onAdSkip() { heard("skipped"); }
                @Override public void onAdClosed() { heard("closed"); }
                @Override public void onAdError(int code, String message) { heard("error " + code); }
            });
            // The splash view becomes the activity's content, and 6 s of device time then pass
            // with it on screen for its listener to hear.
            activity.setContentView(splash.getSplashView());
            idleFor(6000);

            for (long posId : new long[] {2002, 2003}) {
                System.out.println("== a reward ad (position " + posId + ")");
                // Each reward request asks for a 3 s reward time and a muted start; positions 2002
                // and 2003 were placed with 102 and 301.
                AdLoadDispatcher.getInstance().load(new RewardAdLoader(new RewardAdRequest.Builder().posId(posId)
                        .rewardTime(3).autoMute(true).build(), new RewardAd.RewardAdLoadListener() {
                            @Override public void onAdLoaded(RewardAd ad) { heard("loaded"); loaded[0] = ad; }
                            @Override public void onVideoPrepared(RewardAd ad) { heard("video prepared"); }
                            @Override public void onAdLoadError(int code, String message) { heard("load error " + code); }
                        }));
                RewardAd reward = awaitLoaded();
                reward.setListener(new RewardAd.RewardAdListener() {
                    @Override public void onAdShow() { heard("shown"); }
                    @Override public void onAdClick() { heard("clicked"); }
                    @Override public void onAdClosed() { heard("closed"); }
                    @Override public void onReward() { heard("reward earned"); }
                    @Override public void onAdError(int code, String message) { heard("error " + code); }
                });
                // Called before show, because the 10 s media info is keyed by the file's path and
                // must exist when a player is given that source.
                latestVideoPlays();
                reward.show();
                // show is expected to start an activity; showPage builds it and keeps it for 4 s,
                // against 500 ms for the interstitial below.
                showPage(app, 4000);
            }

            System.out.println("== an interstitial ad (position 2004)");
            AdLoadDispatcher.getInstance().load(new InterstitialAdLoader(new InterstitialAdRequest.Builder().posId(2004)
                    .build(), new InterstitialAd.InterstitialAdLoadListener() {
                        @Override public void onAdLoaded(InterstitialAd ad) { heard("loaded"); loaded[0] = ad; }
                        @Override public void onAdLoadError(int code, String message) { heard("load error " + code); }
                    }));
            InterstitialAd interstitial = awaitLoaded();
            interstitial.setListener(new InterstitialAd.InterstitialAdListener() {
                @Override public void onAdShow() { heard("shown"); }
                @Override public void onAdClick() { heard("clicked"); }
                @Override public void onAdClosed() { heard("closed"); }
                @Override public void onAdError(int code, String message) { heard("error " + code); }
            });
            interstitial.show();
            showPage(app, 500);

            // A vertical layout replaces the splash view as content and holds each native ad with
            // its button.
            LinearLayout screen = new LinearLayout(activity);
            screen.setOrientation(LinearLayout.VERTICAL);
            activity.setContentView(screen);
            for (long posId : new long[] {2005, 2006}) {
                System.out.println("== a native ad (position " + posId + ")");
                AdLoadDispatcher.getInstance().load(new NativeAdLoader(new NativeAdRequest.Builder().posId(posId)
                        .build(), new NativeAd.NativeAdLoadListener() {
                            @Override public void onAdLoaded(List<NativeAd> ads) { heard("loaded " + ads.size()); loaded[0] = ads.get(0); }
                            @Override public void onAdLoadError(int code, String message) { heard("load error " + code); }
                        }));
                NativeAd ad = awaitLoaded();
                // Only position 2006 gets a playable video and auto-play policy 1.
                if (posId == 2006) {
                    latestVideoPlays();
                    ad.setAutoPlayPolicy(1);
                }
                View button = new View(activity);
                // Cleared first, so each native ad is shown alone with its own button.
                screen.removeAllViews();
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the ad spans the width and takes
                // its own height; the button is 200 by 80 pixels.
                screen.addView(ad.getAdView(), new LinearLayout.LayoutParams(-1, -2));
                screen.addView(button, new LinearLayout.LayoutParams(200, 80));
                // The button is the single view in the interaction list, and the tap below goes to
                // it.
                ad.registerAdInteractionViews(activity, screen, Collections.singletonList(button),
                        new NativeAd.AdInteractionListener() {
                            @Override public void onAdShow(NativeAd nativeAd) { heard("shown"); }
                            @Override public void onAdClick(NativeAd nativeAd, View view) { heard("clicked"); }
                            @Override public void onDetailClick(NativeAd nativeAd, View view) { heard("detail"); }
                            @Override public void onAdError(NativeAd nativeAd, int code, String message) { heard("error " + code); }
                        });
                // The idle and progress callbacks are left empty, so the printout shows only
                // start, pause, failure, finish and install.
                ad.setDownloadListener(new AppDownloadListener() {
                    @Override public void onIdle() { }
                    @Override public void onDownloadStart(long total, String fileName, String appName) { heard("download started: " + appName); }
                    @Override public void onDownloadActive(long total, long current, String fileName, String appName) { }
                    @Override public void onDownloadPaused(long total, long current, String fileName, String appName) { heard("download paused"); }
                    @Override public void onDownloadFailed(long total, long current, String fileName, String appName) { heard("download failed"); }
                    @Override public void onDownloadFinished(long total, String fileName, String appName) { heard("download finished: " + total + " bytes"); }
                    @Override public void onInstalled(String fileName, String appName) { heard("installed"); }
                });
                idleFor(2000);
                // Only position 2005 gets the tap, followed by 2 s for any download it starts.
                if (posId == 2005) {
                    System.out.println("  tap the install button");
                    button.performClick();
                    idleFor(2000);
                }
            }

            System.out.println("== an express ad (position 2007)");
            AdLoadDispatcher.getInstance().load(new NativeExpressAdLoader(new NativeExpressAdRequest.Builder()
                    .posId(2007).build(), new NativeExpressAd.NativeExpressAdLoadListener() {
                        @Override public void onAdLoaded(List<NativeExpressAd> ads) { heard("loaded " + ads.size()); loaded[0] = ads.get(0); }
                        @Override public void onAdLoadError(int code, String message) { heard("load error " + code); }
                    }));
            NativeExpressAd express = awaitLoaded();
            express.setInteractionListener(new NativeExpressAd.AdInteractionListener() {
                @Override public void onRenderSuccess(NativeExpressAd ad, View view) { heard("rendered"); }
                @Override public void onRenderFailed(NativeExpressAd ad, int code, String message) { heard("render failed " + code + " (no page script runs here)"); }
                @Override public void onAdShow(NativeExpressAd ad) { heard("shown"); }
                @Override public void onAdClick(NativeExpressAd ad) { heard("clicked"); }
                @Override public void onAdClosed(NativeExpressAd ad) { heard("closed"); }
            });
            // render is followed by 6 s of device time for its callbacks to arrive.
            express.render();
            idleFor(6000);

            System.out.println("== tracking hits that reached the server");
            // Of all the requests the server logged, only those whose request line begins with
            // "GET /track/" are printed.
            server.requests().stream().filter(request -> request.startsWith("GET /track/"))
                    .forEach(request -> System.out.println("  " + request));
        } finally {
            // Stops the server even when a step above throws.
            server.stop();
        }
    }

    private static void heard(String what) {
        System.out.println("  the app hears: " + what);
    }

    /** Runs the main thread until the load listener kept an ad, and hands it over. */
    @SuppressWarnings("unchecked")
    private <T> T awaitLoaded() throws InterruptedException {
        // At most 200 rounds of 50 ms, which is 10 s of device clock and about 2 s of real sleep;
        // it stops early once a listener has stored an ad.
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            idleFor(50);
        }
        T ad = (T) loaded[0];
        // Clearing the slot lets the next wait tell a new ad from this one; if nothing came in
        // time, the result is null.
        loaded[0] = null;
        return ad;
    }

    /** The page the ad asked to start, as the device starts it; left after this long. */
    private static void showPage(Application app, long millis) throws Exception {
        // The activity the ad's show call asked for, read from the application's record of started
        // activities.
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("  opens " + intent.getComponent().getShortClassName());
        // The intent names the class, which is loaded and built with that same intent so the page
        // receives it; setup takes it through create, start and resume.
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(page, intent).setup();
        idleFor(millis);
        // After the wait the page is taken back down through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    /** The device's part: the video creative most lately cached (a placeholder file) plays as a 10 s video. */
    private static void latestVideoPlays() {
        File latest = null;
        // Scans the creative folder under the SDK's storage dir for .mp4 files and keeps the most
        // recently modified; because of >=, a tie goes to the later file in listing order.
        for (File file : new File(KlevinSdk.getInstance().getStorageDir(), "creative").listFiles()) {
            if (file.getName().endsWith(".mp4") && (latest == null || file.lastModified() >= latest.lastModified())) {
                latest = file;
            }
        }
        // MediaInfo(10000, 0) means a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(latest.getPath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Lets the device's clock and main thread run this long, in steps, as the app would. */
    private static void idleFor(long millis) throws InterruptedException {
        // Works in steps of 50 ms, so a request for 120 ms runs three steps, which is 150 ms of
        // device time.
        for (long ran = 0; ran < millis; ran += 50) {
            // The real 10 ms sleep gives threads outside the main looper time to progress, since
            // idling the looper only moves the device's clock.
            Thread.sleep(10);
            // Advances the main looper's clock by 50 ms, running every task that falls due in that
            // span.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
