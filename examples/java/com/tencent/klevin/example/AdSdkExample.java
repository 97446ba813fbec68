package com.tencent.klevin.example;

import android.app.Application;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.impl.AdType;
import com.tencent.klevin.base.config.AdStrategyConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the app's part and no more: Robolectric is the device and the stand-in server is the ad server. The app
 * starts the ad SDK pointed at the server, and the runner prints the strategy the SDK applied at each start.
 */
@RunWith(RobolectricTestRunner.class)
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
    public void startTheSdk() throws Exception {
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
}
