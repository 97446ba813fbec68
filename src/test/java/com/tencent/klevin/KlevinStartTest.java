/*
 * Tests SDK start and the cloud config fetch against a local AdServer, each test starting from
 * SdkReset.newProcess() and a fresh server. fetch() blocks until the loader calls back, then waits
 * a little more so a second callback would also be recorded. The first test checks that the
 * request interval is 86400 before any cloud config, that a successful fetch applies and caches
 * the strategy, and that the next start still uses the cached copy when the server answers 500.
 * The second checks that each bad answer fails once and leaves no cached file unless the answer
 * passed the checks before parsing.
 */
package com.tencent.klevin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.adserver.AdServer;
import com.tencent.klevin.ads.db.AdDatabase;
import com.tencent.klevin.base.config.AdConfigLoader;
import com.tencent.klevin.base.config.AdStrategyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KlevinStartTest {
    /**
     * Cloud strategy with request interval 3600 and, for template 100, splash skip time 3; both
     * are read back after it is applied.
     */
    private static final String CLOUD = "{\"request_interval\":3600,\"ad_strategy\":[{\"teamplate\":[100],"
            + "\"splash_skip_time\":3}]}";
    private AdServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Statics survive between Robolectric tests, so the SDK is reset first.
        SdkReset.newProcess();
        server = AdServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private KlevinConfig config() {
        return new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build();
    }

    /** Runs one cloud fetch to its end; the results the callback got, in order. */
    private List<String> fetch() throws InterruptedException {
        List<String> results = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        AdConfigLoader.getInstance().fetchCloudConfig(app, new AdConfigLoader.LoadCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
                done.countDown();
            }

            @Override
            public void onFailure() {
                results.add("failure");
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The extra 100 ms lets a second callback land in results, so a duplicate shows up in the
        // assertion.
        Thread.sleep(100);
        return results;
    }

    private File cloudCopy() {
        // The cloud copy's file in the SDK cache dir; its existence shows whether a fetch was
        // cached.
        return new File(KlevinSdk.getInstance().getCacheDir(), ".AdConfigCloud");
    }

    @Test
    public void startAppliesTheAssetThenTheCachedCloudCopyOnTheNextStart() throws Exception {
        // The config answer carries a non-zero code, yet init still succeeds and the interval
        // stays at 86400.
        server.serveConfig(200, "{\"code\":5300,\"msg\":\"no config\"}");
        KlevinManager.init(app, config());
        assertTrue(KlevinSdk.getInstance().isInitialized());
        assertEquals(0, AdDatabase.getInstance(app).getKeyValueDao().countByKey("any"));
        assertEquals(86400, AdStrategyConfig.getInstance().getRequestInterval());

        server.serveStrategy(CLOUD);
        assertEquals(List.of("success"), fetch());
        assertEquals(3600, AdStrategyConfig.getInstance().getRequestInterval());
        // The fetch must be a GET carrying os, sdk_ver and media_app_id in its query.
        assertTrue(server.requests().contains("GET /api/ad_conf/read?os=android&sdk_ver=2.7.2.10&media_app_id=30008"));

        // The reset clears statics but leaves files, and the server now answers 500, so 3600 and
        // skip time 3 can only come from the cached copy.
        SdkReset.newProcess();
        server.serveConfig(500, "");
        KlevinManager.init(app, config());
        assertEquals(3600, AdStrategyConfig.getInstance().getRequestInterval());
        assertEquals(3, AdStrategyConfig.getInstance().getSplashSkipTime(100));
    }

    @Test
    public void cloudFetchFailsOnceForEachBadAnswerAndCachesNothingUnchecked() throws Exception {
        KlevinSdk.getInstance().init(app, config());
        // An error code, data without confName, no data, and HTTP 500: each must fail once and
        // leave no cloud copy.
        String[][] answers = {
                {"200", "{\"code\":1113,\"msg\":\"platform mismatch\"}"},
                {"200", "{\"code\":0,\"data\":{\"match_rule\":\"m\",\"conf\":\"{}\"}}"},
                {"200", "{\"code\":0}"},
                {"500", ""},
        };
        for (String[] answer : answers) {
            server.serveConfig(Integer.parseInt(answer[0]), answer[1]);
            assertEquals(answer[1], List.of("failure"), fetch());
            assertFalse(answer[1], cloudCopy().exists());
        }
        // This answer has match_rule and confName but a conf that does not parse; it is still
        // written to disk, yet the fetch reports failure.
        server.serveConfig(200, "{\"code\":0,\"data\":{\"match_rule\":\"m\",\"confName\":\"c\",\"conf\":\"[1,\"}}");
        assertEquals(List.of("failure"), fetch());
        assertTrue("a conf that does not parse is still cached", cloudCopy().exists());

        // With the server stopped the request cannot connect, which must also report exactly one
        // failure.
        server.stop();
        assertEquals(List.of("failure"), fetch());
    }
}
