package com.tencent.klevin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.adserver.AdServer;
import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.ad.NativeExpressAd;
import com.tencent.klevin.ads.ad.NativeExpressAdRequest;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.ads.db.AdDatabase;
import com.tencent.klevin.ads.db.FullLinkRecord;
import com.tencent.klevin.ads.db.WebTemplate;
import com.tencent.klevin.ads.impl.AdType;
import com.tencent.klevin.ads.impl.BaseAd;
import com.tencent.klevin.ads.impl.InterstitialAdImpl;
import com.tencent.klevin.ads.impl.RewardAdImpl;
import com.tencent.klevin.ads.impl.SplashAdImpl;
import com.tencent.klevin.ads.loader.AdLoadDispatcher;
import com.tencent.klevin.ads.loader.InterstitialAdLoader;
import com.tencent.klevin.ads.loader.NativeAdLoader;
import com.tencent.klevin.ads.loader.NativeExpressAdLoader;
import com.tencent.klevin.ads.loader.RewardAdLoader;
import com.tencent.klevin.ads.loader.SplashAdLoader;
import com.tencent.klevin.ads.nativ.express.NativeExpressAdImpl;
import com.tencent.klevin.ads.nativ.NativeImageAd;
import com.tencent.klevin.ads.nativ.NativeVideoAd;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeViewUtils;
import com.tencent.klevin.ads.view.ComplianceDialogActivity;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.ads.web.JsBridgeLoader;
import com.tencent.klevin.ads.web.JsBridgeResourceHandler;
import com.tencent.klevin.ads.web.WebTemplateManager;
import com.tencent.klevin.ads.widget.webview.handler.InitHandler;
import com.tencent.klevin.ads.widget.webview.handler2.IsAppInstalledHandler;
import com.tencent.klevin.ads.widget.webview2.AdWebPresenter;
import com.tencent.klevin.ads.widget.webview2.AdWebView;
import com.tencent.klevin.ads.widget.webview2.WebPresenter;
import com.tencent.klevin.ads.widget.webview2.WebViewBuilder;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.TaskInfo;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.ReportUtils;
import com.tencent.klevin.utils.StringUtils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the app's part and no more: Robolectric is the device and the stand-in server is the ad server. The app
 * starts the ad SDK pointed at the server, and the runner prints the strategy the SDK applied at each start; then it
 * hands the SDK an ad as the server sends it and prints what the SDK makes of it and what reaches the server; last it
 * downloads the ad's app through the compliance dialog, pausing, resuming and deleting it; and it fetches a web
 * template and the bridge script that the strategy names; it plays a page's calls over the JS bridge; and it shows a
 * native image ad and a native video ad; it shows splash, reward, interstitial and express ads; and last it loads
 * each type from the server and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdSdkExample {
    private static final String CLOUD_STRATEGY = "{\"request_interval\":3600,"
            + "\"klevinsdk\":{\"config_ver\":\"cloud-7\",\"ad_expire_time\":1800},"
            + "\"ad_site_status\":{\"ad_reward\":0,\"ad_download_diog\":1},"
            + "\"ad_strategy\":[{\"teamplate\":[100,101],\"splash_skip_time\":3,\"skip_show_time\":2},"
            + "{\"teamplate\":[201],\"click_area\":1,\"auto_download\":1,"
            + "\"template_list\":[{\"template_id\":201,\"template_url\":\"https://templates.example/201.html\"}]}]}";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AdSdkExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void describe(String when) {
        AdStrategyConfig s = AdStrategyConfig.getInstance();
        System.out.println("strategy " + when + ": request interval " + s.getRequestInterval() + " s, ad expiry "
                + s.getAdExpireTime() + " s, reward ads " + s.isAdTypeEnabled(AdType.REWARD_AD) + ", splash ads "
                + s.isAdTypeEnabled(AdType.SPLASH_AD) + ", download dialog " + s.isDownloadDialogEnabled()
                + ", splash skip " + s.getSplashSkipTime(100) + " s, skip button after " + s.getSkipShowTime(100)
                + " s, template 201: click area " + s.getClickArea(201) + ", auto download " + s.isAutoDownload(201)
                + ", url \"" + s.getTemplateUrl(201) + "\"");
    }

    /** Waits for the SDK's line on the cloud config, as the app's log shows it. */
    private static void awaitCloudConfig(int start) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            long lines = ShadowLog.getLogsForTag("KLEVINSDK_manager").stream()
                    .filter(item -> item.msg.startsWith("cloud config")).count();
            if (lines >= start) {
                return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("no answer to the cloud config request");
    }

    @Test
    public void step1StartTheSdk() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        KlevinConfig config = new KlevinConfig.Builder().appId("30008").appVersion("1.0.0")
                .appBundle(app.getPackageName()).serverUrl(server.url()).build();
        try {
            System.out.println("== first start: the server has no config for the app yet");
            server.serveConfig(200, "{\"code\":5300,\"msg\":\"no config for this app\"}");
            KlevinManager.init(app, config);
            describe("from the asset");
            awaitCloudConfig(1);

            System.out.println("== next start: the server has the app's config");
            server.serveStrategy(CLOUD_STRATEGY);
            KlevinManager.init(app, config);
            awaitCloudConfig(2);
            describe("from the cloud");

            System.out.println("== next start: the server is down");
            server.stop();
            KlevinManager.init(app, config);
            describe("from the cached cloud copy");
            awaitCloudConfig(3);
            System.out.println("requests the server got: " + server.requests());
        } finally {
            server.stop();
        }
    }

    /** Waits until the server has got this many hits under /track/, then prints them with their prices decoded. */
    private static void awaitTracking(AdServer server, int hits) throws InterruptedException {
        List<String> tracked = new ArrayList<>();
        for (int i = 0; i < 100 && tracked.size() < hits; i++) {
            Thread.sleep(50);
            tracked.clear();
            for (String request : server.requests()) {
                if (request.startsWith("GET /track/")) {
                    tracked.add(request);
                }
            }
        }
        for (String hit : tracked) {
            Matcher price = Pattern.compile("price=([A-Za-z0-9_-]+)").matcher(hit);
            System.out.println("server got " + hit + (price.find() ? "   (price field: \""
                    + new String(Base64.getUrlDecoder().decode(price.group(1)), StandardCharsets.UTF_8) + "\")" : ""));
        }
    }

    @Test
    public void step2AdsFromTheProtocol() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());

            System.out.println("== an ad as the server sends it, parsed from the protocol");
            Sspservice.SspResponseComp response = new Sspservice.SspResponseComp();
            response.requestId = "req-1";
            response.posAd = new Sspservice.PosAd[] {new Sspservice.PosAd()};
            response.posAd[0].posId = 30008;
            response.posAd[0].ad = new Sspservice.Ad[] {server.ad(100), new Sspservice.Ad()};
            Sspservice.SspResponseComp parsed = Sspservice.SspResponseComp.parseFrom(MessageNano.toByteArray(response));
            AdInfo adInfo = new AdInfo(parsed.requestId, parsed.posAd[0].posId, parsed.posAd[0].ad[0]);
            System.out.println("parse: " + adInfo.parse() + "; the empty ad beside it: "
                    + new AdInfo(parsed.requestId, 30008, parsed.posAd[0].ad[1]).parse());
            System.out.println("template " + adInfo.getTemplate() + ", image " + adInfo.getImageInfo().getWidth() + "x"
                    + adInfo.getImageInfo().getHeight() + " " + adInfo.getCreativeUrl() + ", app \"" + adInfo.getAppName()
                    + "\" (" + adInfo.getAppPackageName() + ") by " + adInfo.getDeveloper() + ", card \""
                    + adInfo.getICardInfo().getTitle() + "\", eCPM " + adInfo.getECPM());

            System.out.println("== its creative and icon cached");
            CountDownLatch cached = new CountDownLatch(2);
            adInfo.cacheAd(new AdInfo.ICachedCallback() {
                @Override
                public void onCached(AdInfo info) {
                    System.out.println("creative saved as " + info.getCreativeLocalFile() + ", "
                            + new File(info.getCreativeLocalFile()).length() + " bytes");
                    cached.countDown();
                }

                @Override
                public void onFailed() {
                    System.out.println("creative not cached");
                    cached.countDown();
                }
            });
            adInfo.cacheICardMaterial(new AdInfo.ICacheMaterialCallback() {
                @Override
                public void onCached() {
                    System.out.println("icon saved as " + adInfo.getICardInfo().getLocalIconFilePath());
                    cached.countDown();
                }

                @Override
                public void onFailed() {
                    System.out.println("icon not cached");
                    cached.countDown();
                }
            });
            cached.await(10, TimeUnit.SECONDS);

            System.out.println("== its tracking, with the macros filled");
            Map<String, Object> impression = new HashMap<>();
            impression.put("{IMP_EVENT_TYPE}", "ad_imp");
            impression.put("{AD_WIDTH}", 360);
            impression.put("{AD_HEIGHT}", 640);
            adInfo.trackingEvent(1, impression);
            Map<String, Object> interaction = new HashMap<>();
            interaction.put("{EVENT_TYPE}", "act");
            interaction.put("{EVENT_PARAM}", "{\"scene\":2}");
            adInfo.trackingEvent(7, interaction);
            awaitTracking(server, 2);

            System.out.println("== bidding: the ad's eCPM, a win at 180, a bid result; an ad without a price wins");
            BaseAd ad = new BaseAd(new SplashAdRequest.Builder().posId(30008).build(), adInfo);
            System.out.println("eCPM " + ad.getECPM());
            ad.reportWinPrice(180);
            ad.reportBidResult(200, 2, "adn-7");
            Sspservice.Ad unpriced = server.ad(100);
            unpriced.price = 0;
            AdInfo unpricedInfo = new AdInfo("req-2", 30008, unpriced);
            unpricedInfo.parse();
            new BaseAd(new SplashAdRequest.Builder().posId(30008).build(), unpricedInfo).reportWinPrice(180);
            awaitTracking(server, 5);
        } finally {
            server.stop();
        }
    }

    @Test
    public void step3AppDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
            AdInfo adInfo = new AdInfo("req-3", 30008, server.ad(201));
            adInfo.parse();
            byte[] apk = new byte[3 * 1024 * 1024];
            new java.util.Random(7).nextBytes(apk);
            String url = server.addFile("game201.apk", apk);
            server.throttle(15);
            BlockingQueue<TaskInfo> statuses = new LinkedBlockingQueue<>();
            DownloadManager.getInstance().addListener((status, info) -> {
                if (status != DownloadStatus.PROGRESS || info.progress % 25 == 0) {
                    System.out.println("listener: " + status + " " + info.currentBytes + "/" + info.totalBytes
                            + " bytes (" + info.progress + "%)");
                }
                statuses.add(info);
            });

            System.out.println("== the strategy asks for the compliance dialog; the ad's download button is tapped");
            AdStrategyConfig.getInstance().parseConfig("{\"ad_site_status\":{\"ad_download_diog\":1}}");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ReportUtils.startDownload(new ApkDownloadInfo.Builder(activity).url(url).adInfo(adInfo).build());
            Intent dialogIntent = shadowOf(activity).getNextStartedActivity();
            ComplianceDialogActivity dialog = Robolectric.buildActivity(ComplianceDialogActivity.class, dialogIntent)
                    .setup().get();
            for (int id : new int[] {R.id.tv_app_name, R.id.tv_app_developer, R.id.tv_app_version,
                    R.id.tv_app_updatetime}) {
                System.out.println("dialog shows: " + ((TextView) dialog.findViewById(id)).getText());
            }
            dialog.findViewById(R.id.btn_single).performClick();
            System.out.println("dialog finished: " + dialog.isFinishing());

            String name = StringUtils.getFileName(url);
            awaitStatus(statuses, DownloadStatus.PROGRESS, 30);
            System.out.println("== pause");
            DownloadManager.getInstance().pauseDownload(url, name);
            awaitStatus(statuses, DownloadStatus.PAUSE, 0);
            System.out.println("== resume");
            ReportUtils.downloadApk(url, adInfo, "ad_download", false);
            TaskInfo done = awaitStatus(statuses, DownloadStatus.COMPLETE, 0);
            System.out.println("file " + done.savePath + ": " + new File(done.savePath).length() + " bytes, same as the"
                    + " server's: " + Arrays.equals(apk, Files.readAllBytes(new File(done.savePath).toPath()))
                    + ", valid: " + done.isFileValid());
            for (String request : server.requests()) {
                if (request.contains("game201.apk")) {
                    System.out.println("server got " + request);
                }
            }
            System.out.println("query: " + DownloadManager.getInstance().queryTask(url, name));
            System.out.println("== delete");
            DownloadManager.getInstance().deleteDownload(url, name);
            awaitStatus(statuses, DownloadStatus.DELETE, 0);
            System.out.println("file left: " + new File(done.savePath).exists() + ", query: "
                    + DownloadManager.getInstance().queryTask(url, name));
        } finally {
            server.stop();
        }
    }

    @Test
    public void step4WebTemplatesAndTheBridgeScript() throws Exception {
        ShadowLog.stream = null;
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            server.serveStrategy(server.strategyFor(201));
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
            for (int i = 0; i < 100 && AdStrategyConfig.getInstance().getTemplateUrl(201).isEmpty(); i++) {
                Thread.sleep(50);
            }
            String templateUrl = AdStrategyConfig.getInstance().getTemplateUrl(201);
            System.out.println("== the template the strategy gives for template 201: " + templateUrl);
            BlockingQueue<String> loaded = new LinkedBlockingQueue<>();
            WebTemplateManager.TemplateLoadListener listener = new WebTemplateManager.TemplateLoadListener() {
                @Override
                public void onSuccess(String content) {
                    loaded.add(content);
                }

                @Override
                public void onFailure2() {
                    loaded.add("(failed)");
                }
            };
            WebTemplateManager.getInstance().downloadTemplate(templateUrl, "req-4", null, listener);
            System.out.println(loaded.poll(10, TimeUnit.SECONDS));
            WebTemplate stored = null;
            for (int i = 0; i < 100 && stored == null; i++) {
                Thread.sleep(20);
                stored = AdDatabase.getInstance(app).getWebTemplateDao().getByUrl(templateUrl);
            }
            System.out.println("stored in web_template: row " + stored.getId() + ", ETag " + stored.getEtag() + ", "
                    + stored.getContent().length() + " characters of Base64");
            WebTemplateManager.getInstance().downloadTemplate(templateUrl, "req-5", null, listener);
            System.out.println("asked again: " + loaded.poll(10, TimeUnit.SECONDS).length() + " characters, and the"
                    + " server got " + server.requests().stream().filter(r -> r.contains("template201")).count()
                    + " request for it");

            System.out.println("== the bridge script a page asks for");
            String bridgeUrl = AdStrategyConfig.getInstance().getJsBridgeUrl();
            // a web view asks for its resources on a thread of its own
            ExecutorService webViewThread = Executors.newSingleThreadExecutor();
            JsBridgeResourceHandler bridge = new JsBridgeResourceHandler();
            System.out.println("first: " + beginning(webViewThread.submit(() -> bridge.getResource(bridgeUrl)).get()));
            for (int i = 0; i < 100 && JsBridgeLoader.getInstance().getCachedInfo() == null; i++) {
                Thread.sleep(50);
            }
            System.out.println("after the preload: "
                    + beginning(webViewThread.submit(() -> bridge.getResource(bridgeUrl)).get()));
            System.out.println("another script: " + webViewThread.submit(
                    () -> bridge.getResource(server.url() + "files/other.js")).get());
            webViewThread.shutdown();
        } finally {
            server.stop();
        }
    }

    @Test
    public void step5WebViewsAndTheJsBridge() throws Exception {
        ShadowLog.stream = null;
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
            AdInfo adInfo = new AdInfo("req-5", 30008, server.ad(301));
            adInfo.parse();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            System.out.println("== a web view from WebViewBuilder, with its handlers, klevin_init as the presenter"
                    + " registers it and klevin_is_app_installed as the web ad does");
            AdWebView adWebView = new WebViewBuilder(activity, adInfo).setHandlersEnabled(true).build();
            adWebView.getJsBridge().registerHandler("klevin_init", new InitHandler(adInfo, "1", "0", "vertical"));
            adWebView.getJsBridge().registerHandler("klevin_is_app_installed", new IsAppInstalledHandler(adInfo));
            WebView webView = (WebView) adWebView.getWebView();
            System.out.println("user agent: " + webView.getSettings().getUserAgentString());
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
            JsBridge page = (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.INTERFACE_NAME);
            System.out.println("bridge script injected: " + shadowOf(webView).getLastEvaluatedJavascript()
                    .contains("window.WebViewJavascriptBridge = {"));

            String[][] calls = {
                    {"klevin_init", "{}"},
                    {"klevin_click_zone", "{\"zone\":\"cta\"}"},
                    {"klevin_interaction", "{\"should_report_click\":\"1\",\"step\":2}"},
                    {"klevin_vibrate", "{\"vibrate_count\":\"2\",\"vibrate_style\":\"heavy\"}"},
                    {"klevin_is_app_installed", "{\"pkg_name\":\"com.zaltanix.comsdk\"}"}};
            for (int i = 0; i < calls.length; i++) {
                System.out.println("page calls " + calls[i][0] + " " + calls[i][1]);
                page.postMessage("{\"handlerName\":\"" + calls[i][0] + "\",\"data\":" + calls[i][1]
                        + ",\"callbackId\":\"cb_" + (i + 1) + "\"}");
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("  the page gets " + shadowOf(webView).getLastEvaluatedJavascript());
            }
            Thread.sleep(500);
            for (String request : server.requests()) {
                if (request.startsWith("GET /track/")) {
                    System.out.println("  tracking hit: " + request);
                }
            }
            for (FullLinkRecord record : AdDatabase.getInstance(app).getConfigDao().queryAll()) {
                if (record.getMsgItem().requestId.equals("req-5")) {
                    System.out.println("  event row: " + record.getMsgItem().module + " " + record.getMsgItem().cmd
                            + " " + record.getMsgItem().param);
                }
            }
            android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            System.out.println("  vibration: " + shadowOf(vibrator).isVibrating() + ", pattern "
                    + Arrays.toString(shadowOf(vibrator).getPattern()) + " ms");

            System.out.println("== native calls the page: AdWebPresenter's mute, pause and stop");
            AdWebPresenter presenter = new AdWebPresenter(activity, adInfo, "0", "vertical");
            WebView presenterView = (WebView) presenter.getView();
            JsBridge presenterPage = (JsBridge) shadowOf(presenterView).getJavascriptInterface(JsBridge.INTERFACE_NAME);
            presenter.setListener(new WebPresenter.Listener() {
                @Override public void onPageFinished() { System.out.println("  listener: onPageFinished"); }
                @Override public void onStartScene(String sceneId) { System.out.println("  listener: onStartScene " + sceneId); }
                @Override public void onImpression() { System.out.println("  listener: onImpression"); }
                @Override public void onAdClick() { System.out.println("  listener: onAdClick"); }
                @Override public void onComplete() { System.out.println("  listener: onComplete"); }
                @Override public void onMuted() { System.out.println("  listener: onMuted"); }
                @Override public void onUnmuted() { System.out.println("  listener: onUnmuted"); }
            });
            presenterPage.onReady();
            presenter.mute();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  the page gets " + shadowOf(presenterView).getLastEvaluatedJavascript());
            presenterPage.postMessage("{\"responseId\":\"native_1\",\"responseData\":{\"code\":\"0\"}}");
            shadowOf(Looper.getMainLooper()).idle();
            presenter.pause();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  the page gets " + shadowOf(presenterView).getLastEvaluatedJavascript());
            presenterPage.postMessage("{\"handlerName\":\"klevin_start_scene\",\"data\":{\"scene_id\":\"s2\"}}");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }

    @Test
    public void step6NativeAds() throws Exception {
        ShadowLog.stream = null;
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
            DownloadManager.getInstance().clearListeners();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LinearLayout screen = new LinearLayout(activity);
            screen.setOrientation(LinearLayout.VERTICAL);
            activity.setContentView(screen);
            NativeAd.AdInteractionListener interaction = new NativeAd.AdInteractionListener() {
                @Override public void onAdShow(NativeAd ad) { System.out.println("  app hears: onAdShow"); }
                @Override public void onAdClick(NativeAd ad, View view) { System.out.println("  app hears: onAdClick"); }
                @Override public void onDetailClick(NativeAd ad, View view) { System.out.println("  app hears: onDetailClick"); }
                @Override public void onAdError(NativeAd ad, int code, String message) { System.out.println("  app hears: onAdError " + code); }
            };

            System.out.println("== a native image ad (template 201)");
            AdInfo imageInfo = new AdInfo("req-6", 30008, server.ad(201));
            imageInfo.parse();
            NativeAd imageAd = new NativeImageAd(new NativeAdRequest.Builder().posId(30008).build(), imageInfo);
            System.out.println("title \"" + imageAd.getTitle() + "\", button \"" + imageAd.getDownloadButtonLabel()
                    + "\", logo " + imageAd.getAdLogo().getWidth() + " px");
            View button = new View(activity);
            screen.addView(imageAd.getAdView(), new LinearLayout.LayoutParams(-1, -2));
            screen.addView(button, new LinearLayout.LayoutParams(200, 80));
            imageAd.registerAdInteractionViews(activity, screen, Collections.singletonList(button), interaction);
            imageAd.setDownloadListener(new AppDownloadListener() {
                @Override public void onIdle() { System.out.println("  download listener: idle"); }
                @Override public void onDownloadStart(long total, String fileName, String appName) { System.out.println("  download listener: start " + fileName); }
                @Override public void onDownloadActive(long total, long current, String fileName, String appName) { }
                @Override public void onDownloadPaused(long total, long current, String fileName, String appName) { System.out.println("  download listener: paused"); }
                @Override public void onDownloadFailed(long total, long current, String fileName, String appName) { System.out.println("  download listener: failed"); }
                @Override public void onDownloadFinished(long total, String fileName, String appName) { System.out.println("  download listener: finished, " + total + " bytes"); }
                @Override public void onInstalled(String fileName, String appName) { System.out.println("  download listener: installed"); }
            });
            server.addFile("game201.apk", new byte[120000]);
            idleFor(2000);
            System.out.println("tap the ad's button:");
            button.performClick();
            idleFor(2000);
            printTracking(server, "imp", "click");

            System.out.println("== a native video ad (template 202)");
            AdInfo videoInfo = new AdInfo("req-7", 30008, server.ad(202));
            videoInfo.parse();
            CountDownLatch cached = new CountDownLatch(1);
            videoInfo.cacheAd(new AdInfo.ICachedCallback() {
                @Override public void onCached(AdInfo info) { cached.countDown(); }
                @Override public void onFailed() { }
            });
            cached.await(10, TimeUnit.SECONDS);
            // the device's part: the placeholder file plays as a 15 s video
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoInfo.getCreativeLocalFile()),
                    new ShadowMediaPlayer.MediaInfo(15000, 0));
            NativeAd videoAd = new NativeVideoAd(new NativeAdRequest.Builder().posId(30008).build(), videoInfo);
            videoAd.setAutoPlayPolicy(1);
            videoAd.setVideoAdListener(new NativeAd.VideoAdListener() {
                @Override public void onVideoCached(NativeAd ad) { System.out.println("  video: cached"); }
                @Override public void onVideoLoad(NativeAd ad) { System.out.println("  video: loaded"); }
                @Override public void onVideoStartPlay(NativeAd ad) { System.out.println("  video: playing"); }
                @Override public void onVideoPaused(NativeAd ad) { System.out.println("  video: paused"); }
                @Override public void onVideoComplete(NativeAd ad) { System.out.println("  video: complete"); }
                @Override public void onVideoError(int what, int extra) { System.out.println("  video: error " + what); }
                @Override public void onProgressUpdate(int position, int duration) { }
            });
            screen.removeAllViews();
            View videoView = videoAd.getAdView();
            screen.addView(videoView, new LinearLayout.LayoutParams(-1, -2));
            videoAd.registerAdInteractionViews(activity, screen, Collections.singletonList(new View(activity)),
                    interaction);
            idleFor(3000);
            System.out.println("the video scrolls out of sight:");
            videoView.setVisibility(View.GONE);
            idleFor(1000);
            System.out.println("and back:");
            videoView.setVisibility(View.VISIBLE);
            idleFor(16000);
            printTracking(server, "play");
            System.out.println("tap the video:");
            videoView.performClick();
            Intent detail = shadowOf(app).getNextStartedActivity();
            System.out.println("started " + detail.getComponent().getShortClassName() + ", the player now there: "
                    + NativeViewUtils.isInDetailPage(NativeViewUtils.getVideoView()));
            Robolectric.buildActivity(NativeAdDetailActivity.class, detail).setup().pause().stop().destroy();
            System.out.println("detail page left, the player is back: " + (((ViewGroup) videoView).getChildCount() == 2));
        } finally {
            server.stop();
        }
    }

    @Test
    public void step7AdsOnScreen() throws Exception {
        ShadowLog.stream = null;
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            System.out.println("== a splash ad (template 100)");
            SplashAd splash = new SplashAdImpl(new SplashAdRequest.Builder().posId(30008).build(), cachedAd(server, 100));
            splash.registerAdInteractionListener(activity, new SplashAd.SplashAdListener() {
                @Override public void onAdShow() { System.out.println("  splash: shown"); }
                @Override public void onAdClick() { System.out.println("  splash: clicked"); }
                @Override public void onAdSkip() { System.out.println("  splash: skipped"); }
                @Override public void onAdClosed() { System.out.println("  splash: closed"); }
                @Override public void onAdError(int code, String message) { System.out.println("  splash: error " + code); }
            });
            View splashView = splash.getSplashView();
            activity.setContentView(splashView);
            idleFor(2000);
            splashView.performClick();
            Intent landing = shadowOf(activity).getNextStartedActivity();
            System.out.println("  opened " + landing.getComponent().getShortClassName());
            idleFor(4000);
            System.out.println("  shown again: " + splash.isValid());

            System.out.println("== a reward ad (template 102, reward after 3 s)");
            RewardAd reward = new RewardAdImpl(new RewardAdRequest.Builder().posId(30008).rewardTime(3).autoMute(true)
                    .build(), cachedAd(server, 102));
            reward.setListener(new RewardAd.RewardAdListener() {
                @Override public void onAdShow() { System.out.println("  reward ad: shown"); }
                @Override public void onAdClick() { System.out.println("  reward ad: clicked"); }
                @Override public void onAdClosed() { System.out.println("  reward ad: closed"); }
                @Override public void onReward() { System.out.println("  reward ad: reward earned"); }
                @Override public void onAdError(int code, String message) { System.out.println("  reward ad: error " + code + " " + message); }
            });
            reward.show();
            org.robolectric.android.controller.ActivityController<RewardAdActivity> rewardPage =
                    Robolectric.buildActivity(RewardAdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            idleFor(4000);
            rewardPage.pause().stop().destroy();
            reward.show();
            idleFor(100);

            System.out.println("== an interstitial ad (template 104)");
            InterstitialAd interstitial = new InterstitialAdImpl(new InterstitialAdRequest.Builder().posId(30008).build(),
                    cachedAd(server, 104));
            interstitial.setListener(new InterstitialAd.InterstitialAdListener() {
                @Override public void onAdShow() { System.out.println("  interstitial: shown"); }
                @Override public void onAdClick() { System.out.println("  interstitial: clicked"); }
                @Override public void onAdClosed() { System.out.println("  interstitial: closed"); }
                @Override public void onAdError(int code, String message) { System.out.println("  interstitial: error " + code); }
            });
            interstitial.show();
            Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(app).getNextStartedActivity()).setup()
                    .pause().stop().destroy();

            System.out.println("== an express ad (template 201) rendered from its web template");
            AdInfo expressInfo = cachedAd(server, 201);
            expressInfo.setWebTemplate("<div>Game 201</div>");
            NativeExpressAdImpl express = new NativeExpressAdImpl(new NativeExpressAdRequest.Builder().posId(30008)
                    .build(), expressInfo);
            express.setInteractionListener(new NativeExpressAd.AdInteractionListener() {
                @Override public void onRenderSuccess(NativeExpressAd ad, View view) { System.out.println("  express: rendered"); }
                @Override public void onRenderFailed(NativeExpressAd ad, int code, String message) { System.out.println("  express: render failed " + code + " " + message); }
                @Override public void onAdShow(NativeExpressAd ad) { System.out.println("  express: shown"); }
                @Override public void onAdClick(NativeExpressAd ad) { System.out.println("  express: clicked"); }
                @Override public void onAdClosed(NativeExpressAd ad) { System.out.println("  express: closed"); }
            });
            express.render();
            System.out.println("  (the page's script would now say it is ready; none runs here, so the render times out)");
            idleFor(6000);
        } finally {
            server.stop();
        }
    }

    @Test
    public void step8LoadAndShowEachType() throws Exception {
        ShadowLog.stream = null;
        // a new launch of the app: Robolectric keeps the SDK's statics between the steps
        com.tencent.klevin.SdkReset.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.start();
        try {
            long[][] placements = {{2001, 100}, {2002, 102}, {2003, 301}, {2004, 104}, {2005, 201}, {2006, 202},
                    {2007, 201}};
            for (long[] placement : placements) {
                server.place(placement[0], placement[1]);
            }
            server.serveStrategy(server.strategyFor(201, 301));
            // the device's part: an Android ID
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
            idleFor(1000);
            DownloadManager.getInstance().clearListeners();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Object[] loaded = new Object[1];

            System.out.println("== load and show a splash ad (position 2001)");
            AdLoadDispatcher.getInstance().load(new SplashAdLoader(new SplashAdRequest.Builder().posId(2001).build(),
                    new SplashAd.SplashAdLoadListener() {
                        @Override public void onAdLoaded(SplashAd ad) { System.out.println("  loaded"); loaded[0] = ad; }
                        @Override public void onTimeOut() { System.out.println("  timed out"); }
                        @Override public void onAdLoadError(int code, String message) { System.out.println("  load error " + code); }
                    }));
            awaitLoaded(loaded);
            SplashAd splash = (SplashAd) loaded[0];
            System.out.println("  eCPM " + splash.getECPM() + "; the app reports its win at that price");
            splash.reportWinPrice(splash.getECPM());
            splash.registerAdInteractionListener(activity, new SplashAd.SplashAdListener() {
                @Override public void onAdShow() { System.out.println("  splash: shown"); }
                @Override public void onAdClick() { System.out.println("  splash: clicked"); }
                @Override public void onAdSkip() { System.out.println("  splash: skipped"); }
                @Override public void onAdClosed() { System.out.println("  splash: closed"); }
                @Override public void onAdError(int code, String message) { System.out.println("  splash: error " + code); }
            });
            activity.setContentView(splash.getSplashView());
            idleFor(6000);

            RewardAd.RewardAdListener rewardListener = new RewardAd.RewardAdListener() {
                @Override public void onAdShow() { System.out.println("  reward ad: shown"); }
                @Override public void onAdClick() { System.out.println("  reward ad: clicked"); }
                @Override public void onAdClosed() { System.out.println("  reward ad: closed"); }
                @Override public void onReward() { System.out.println("  reward ad: reward earned"); }
                @Override public void onAdError(int code, String message) { System.out.println("  reward ad: error " + code); }
            };
            for (long posId : new long[] {2002, 2003}) {
                System.out.println("== load and show a reward ad (position " + posId + ")");
                loaded[0] = null;
                AdLoadDispatcher.getInstance().load(new RewardAdLoader(new RewardAdRequest.Builder().posId(posId)
                        .rewardTime(3).autoMute(true).build(), new RewardAd.RewardAdLoadListener() {
                            @Override public void onAdLoaded(RewardAd ad) { System.out.println("  loaded"); loaded[0] = ad; }
                            @Override public void onVideoPrepared(RewardAd ad) { System.out.println("  video prepared"); }
                            @Override public void onAdLoadError(int code, String message) { System.out.println("  load error " + code); }
                        }));
                awaitLoaded(loaded);
                RewardAd reward = (RewardAd) loaded[0];
                reward.setListener(rewardListener);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(latestCreative(app)),
                        new ShadowMediaPlayer.MediaInfo(10000, 0));
                reward.show();
                Intent intent = shadowOf(app).getNextStartedActivity();
                System.out.println("  opens " + intent.getComponent().getShortClassName());
                if (intent.getComponent().getClassName().equals(RewardAdActivity.class.getName())) {
                    org.robolectric.android.controller.ActivityController<RewardAdActivity> page =
                            Robolectric.buildActivity(RewardAdActivity.class, intent).setup();
                    idleFor(4000);
                    page.pause().stop().destroy();
                } else {
                    Robolectric.buildActivity(com.tencent.klevin.ads.view.InteractiveActivity.class, intent).setup()
                            .pause().stop().destroy();
                }
            }

            System.out.println("== load and show an interstitial ad (position 2004)");
            loaded[0] = null;
            AdLoadDispatcher.getInstance().load(new InterstitialAdLoader(new InterstitialAdRequest.Builder().posId(2004)
                    .build(), new InterstitialAd.InterstitialAdLoadListener() {
                        @Override public void onAdLoaded(InterstitialAd ad) { System.out.println("  loaded"); loaded[0] = ad; }
                        @Override public void onAdLoadError(int code, String message) { System.out.println("  load error " + code); }
                    }));
            awaitLoaded(loaded);
            InterstitialAd interstitial = (InterstitialAd) loaded[0];
            interstitial.setListener(new InterstitialAd.InterstitialAdListener() {
                @Override public void onAdShow() { System.out.println("  interstitial: shown"); }
                @Override public void onAdClick() { System.out.println("  interstitial: clicked"); }
                @Override public void onAdClosed() { System.out.println("  interstitial: closed"); }
                @Override public void onAdError(int code, String message) { System.out.println("  interstitial: error " + code); }
            });
            interstitial.show();
            Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(app).getNextStartedActivity()).setup()
                    .pause().stop().destroy();

            LinearLayout screen = new LinearLayout(activity);
            screen.setOrientation(LinearLayout.VERTICAL);
            activity.setContentView(screen);
            for (long posId : new long[] {2005, 2006}) {
                System.out.println("== load and show a native ad (position " + posId + ")");
                loaded[0] = null;
                AdLoadDispatcher.getInstance().load(new NativeAdLoader(new NativeAdRequest.Builder().posId(posId)
                        .build(), new NativeAd.NativeAdLoadListener() {
                            @Override public void onAdLoaded(List<NativeAd> ads) { System.out.println("  loaded " + ads.size()); loaded[0] = ads.get(0); }
                            @Override public void onAdLoadError(int code, String message) { System.out.println("  load error " + code); }
                        }));
                awaitLoaded(loaded);
                NativeAd ad = (NativeAd) loaded[0];
                if (posId == 2006) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(latestCreative(app)),
                            new ShadowMediaPlayer.MediaInfo(10000, 0));
                    ad.setAutoPlayPolicy(1);
                }
                View button = new View(activity);
                screen.removeAllViews();
                screen.addView(ad.getAdView(), new LinearLayout.LayoutParams(-1, -2));
                screen.addView(button, new LinearLayout.LayoutParams(200, 80));
                ad.registerAdInteractionViews(activity, screen, Collections.singletonList(button),
                        new NativeAd.AdInteractionListener() {
                            @Override public void onAdShow(NativeAd nativeAd) { System.out.println("  native: shown"); }
                            @Override public void onAdClick(NativeAd nativeAd, View view) { System.out.println("  native: clicked"); }
                            @Override public void onDetailClick(NativeAd nativeAd, View view) { System.out.println("  native: detail"); }
                            @Override public void onAdError(NativeAd nativeAd, int code, String message) { System.out.println("  native: error " + code); }
                        });
                idleFor(2000);
                if (posId == 2005) {
                    server.addFile("game201.apk", new byte[100000]);
                    System.out.println("  tap the install button: the app download starts");
                    button.performClick();
                    idleFor(2000);
                    System.out.println("  download: " + DownloadManager.getInstance().getAllTasks());
                }
            }

            System.out.println("== load an express ad (position 2007) and render it");
            loaded[0] = null;
            AdLoadDispatcher.getInstance().load(new NativeExpressAdLoader(new NativeExpressAdRequest.Builder()
                    .posId(2007).build(), new NativeExpressAd.NativeExpressAdLoadListener() {
                        @Override public void onAdLoaded(List<NativeExpressAd> ads) { System.out.println("  loaded " + ads.size()); loaded[0] = ads.get(0); }
                        @Override public void onAdLoadError(int code, String message) { System.out.println("  load error " + code); }
                    }));
            awaitLoaded(loaded);
            NativeExpressAd express = (NativeExpressAd) loaded[0];
            express.setInteractionListener(new NativeExpressAd.AdInteractionListener() {
                @Override public void onRenderSuccess(NativeExpressAd ad, View view) { System.out.println("  express: rendered"); }
                @Override public void onRenderFailed(NativeExpressAd ad, int code, String message) { System.out.println("  express: render failed " + code + " (no page script runs here)"); }
                @Override public void onAdShow(NativeExpressAd ad) { System.out.println("  express: shown"); }
                @Override public void onAdClick(NativeExpressAd ad) { System.out.println("  express: clicked"); }
                @Override public void onAdClosed(NativeExpressAd ad) { System.out.println("  express: closed"); }
            });
            express.render();
            idleFor(6000);
            printTracking(server, "imp", "click", "play", "win", "act");
        } finally {
            server.stop();
        }
    }

    /** Runs the main thread until the load listener kept an ad. */
    private static void awaitLoaded(Object[] loaded) throws InterruptedException {
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The creative file most lately cached. */
    private static String latestCreative(Application app) {
        File[] files = new File(com.tencent.klevin.KlevinSdk.getInstance().getStorageDir(), "creative").listFiles();
        File latest = null;
        for (File file : files) {
            if (file.getName().endsWith(".mp4") && (latest == null || file.lastModified() >= latest.lastModified())) {
                latest = file;
            }
        }
        return latest == null ? "" : latest.getPath();
    }

    private static AdInfo cachedAd(AdServer server, long template) throws InterruptedException {
        AdInfo info = new AdInfo("req-" + template, 30008, server.ad(template));
        info.parse();
        CountDownLatch cached = new CountDownLatch(1);
        info.cacheAd(new AdInfo.ICachedCallback() {
            @Override public void onCached(AdInfo adInfo) { cached.countDown(); }
            @Override public void onFailed() { cached.countDown(); }
        });
        cached.await(10, TimeUnit.SECONDS);
        // the device's part: a placeholder video file plays as a 10 s video
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.getCreativeLocalFile()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return info;
    }

    /** Lets the device's clock and main thread run this long, in steps, as the app would. */
    private static void idleFor(long millis) throws InterruptedException {
        for (long ran = 0; ran < millis; ran += 100) {
            Thread.sleep(10);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void printTracking(AdServer server, String... events) {
        for (String request : server.requests()) {
            for (String event : events) {
                if (request.startsWith("GET /track/" + event)) {
                    System.out.println("  tracking hit: " + request);
                }
            }
        }
    }

    private static String beginning(WebResourceResponse response) throws java.io.IOException {
        String text = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        return response.getMimeType() + ", \"" + text.replaceAll("\\s+", " ").substring(0, 60) + "...\"";
    }

    /** Waits for a status (and, for PROGRESS, at least this percent) that the download listener got. */
    private static TaskInfo awaitStatus(BlockingQueue<TaskInfo> statuses, DownloadStatus status, int percent)
            throws InterruptedException {
        while (true) {
            TaskInfo info = statuses.poll(20, TimeUnit.SECONDS);
            if (info == null) {
                throw new IllegalStateException("no " + status + " from the download");
            }
            if (info.status == status && info.progress >= percent) {
                return info;
            }
        }
    }
}
