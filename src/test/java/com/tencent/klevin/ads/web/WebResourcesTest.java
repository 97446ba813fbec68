/*
 * Robolectric tests of the SDK's web resources: template download and storage through
 * WebTemplateManager, ResourceLoader's memory cache, ETag revalidation and error codes, the JS
 * bridge script handler, and the creative and icon handlers. setUp resets the SDK, starts a local
 * AdServer, loads its strategy for template 201 to get the template and bridge URLs, and empties
 * two private caches by reflection so that every test starts cold. Asynchronous callbacks push
 * strings into the blocking queue results, and next takes them in arrival order.
 */
package com.tencent.klevin.ads.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.base.config.AdStrategyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebResourcesTest {
    private AdServer server;
    private Application app;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        SdkReset.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
        // Every URL these tests use, template or bridge, comes from this strategy.
        AdStrategyConfig.getInstance().parseConfig(server.strategyFor(201));
        // The template memory cache and the bridge loader's cached info are singletons that
        // outlive a test, so both are emptied through their private fields.
        field(WebTemplateManager.getInstance(), "templateCache", Map.class).clear();
        setField(JsBridgeLoader.getInstance(), "cachedInfo", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * getDeclaredField looks only at the target's own class, so a field declared in a superclass
     * is not found.
     */
    private static <T> T field(Object target, String name, Class<T> type) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(target));
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private String next() throws InterruptedException {
        // poll returns null after 10 seconds with nothing queued, and assertNotNull turns that
        // into a test failure.
        String result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /**
     * Shared by the template tests: a success queues the content itself, and a failure queues the
     * word failure.
     */
    private final WebTemplateManager.TemplateLoadListener templateListener = new WebTemplateManager.TemplateLoadListener() {
        @Override
        public void onSuccess(String content) {
            results.add(content);
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    /** Records each callback as "start", "success ETAG", "hit ETAG" or "error CODE". */
    private ResourceLoader.WebResourceCallback recorder(final String contentType) {
        // getContentType tells the loader what type of response the caller expects. A response of
        // another type is reported as AD_RESOURCE_RESPONSE_NOT_MATCH, as the bridge URL case below
        // shows.
        return new ResourceLoader.WebResourceCallback() {
            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(CacheEntry entry) {
                results.add("success " + entry.getEtag());
            }

            @Override
            public void onError(int errorCode, String errorMsg, String extraMsg) {
                results.add("error " + errorCode);
            }

            @Override
            public void onCacheHit(CacheEntry entry) {
                results.add("hit " + entry.getEtag());
            }
        };
    }

    @Test
    public void aTemplateIsDownloadedStoredAndLoadedBackFromTheDatabase() throws Exception {
        String url = AdStrategyConfig.getInstance().getTemplateUrl(201);
        WebTemplateManager.getInstance().downloadTemplate(url, "req-1", null, templateListener);
        String content = next();
        assertTrue(content.contains("Ad template 201"));
        // The database row is written after the success callback, so the test waits up to 100
        // times 20 ms for it to appear.
        for (int i = 0; i < 100 && com.tencent.klevin.ads.db.AdDatabase.getInstance(app).getWebTemplateDao()
                .getByUrl(url) == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(content, WebTemplateManager.getInstance().getTemplateContent(url));

        field(WebTemplateManager.getInstance(), "templateCache", Map.class).clear();
        // With the memory cache emptied, getTemplateContent returns null. So it reads memory only,
        // and loadTemplate must bring the content back from the database and refill memory.
        assertNull(WebTemplateManager.getInstance().getTemplateContent(url));
        WebTemplateManager.getInstance().loadTemplate(url, templateListener);
        assertEquals(content, next());
        assertEquals(content, WebTemplateManager.getInstance().getTemplateContent(url));

        // A URL that was never downloaded or stored makes loadTemplate report failure.
        WebTemplateManager.getInstance().loadTemplate(server.url() + "files/none.html", templateListener);
        assertEquals("failure", next());
    }

    @Test
    public void theLoaderCachesRevalidatesWithItsEtagAndRefusesWhatItCannotUse() throws Exception {
        ResourceLoader loader = new ResourceLoader();
        String url = AdStrategyConfig.getInstance().getTemplateUrl(201);
        loader.fetch(url, null, recorder("text/html"));
        // The first fetch downloads and reports success with the response's ETag. The second is
        // answered from memory, so the server sees only one request for the template.
        String etag = next().substring("success ".length());
        loader.fetch(url, null, recorder("text/html"));
        assertEquals("hit " + etag, next());
        assertEquals(1, server.requests().stream().filter(r -> r.contains("template201")).count());

        // ten minutes on, the entry in memory has expired
        ((CacheEntry) field(loader, "cache", Map.class).get(url)).setExpireTime(System.currentTimeMillis() - 1);
        // A stored entry carrying the same ETag makes the loader revalidate with If-None-Match.
        // The result is reported as a cache hit rather than a fresh success.
        CacheEntry stored = new CacheEntry(url, "<html>stored</html>", etag, 19);
        loader.fetch(url, stored, recorder("text/html"));
        assertEquals("hit " + etag, next());
        assertTrue(server.requests().contains("GET /files/template201.html [If-None-Match: " + etag + "]"));

        loader.fetch(AdStrategyConfig.getInstance().getJsBridgeUrl(), null, recorder("text/html"));
        assertEquals("error " + AdConstants.AD_RESOURCE_RESPONSE_NOT_MATCH.code, next());
        // An empty URL is rejected as AD_RESOURCE_URL_INVALID.
        loader.fetch("", null, recorder("text/html"));
        assertEquals("error " + AdConstants.AD_RESOURCE_URL_INVALID.code, next());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without an active network the loader reports SDK_NETWORK_NOTREACHABLE. The saved network
        // info is then restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        loader.fetch(server.url() + "files/other.html", null, recorder("text/html"));
        assertEquals("error " + AdConstants.SDK_NETWORK_NOTREACHABLE.code, next());
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    private WebResourceResponse onWebViewThread(java.util.concurrent.Callable<WebResourceResponse> request)
            throws Exception {
        // Runs the request on a new single-thread executor, off the test thread. get rethrows any
        // failure wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(request).get();
    }

    private static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void theBridgeScriptIsPreloadedSavedAndServedToAPage() throws Exception {
        String bridgeUrl = AdStrategyConfig.getInstance().getJsBridgeUrl();
        JsBridgeResourceHandler handler = new JsBridgeResourceHandler();
        // The first request is answered with the bundled bridge script. A URL other than the
        // bridge URL gets null.
        String bundled = text(onWebViewThread(() -> handler.getResource(bridgeUrl)));
        assertTrue(bundled.contains("ad-interact-bridge (UMD)"));
        assertNull(handler.getResource(server.url() + "files/other.js"));
        // Waits up to 100 times 50 ms for the loader to download and cache the server's bridge
        // script. After that, the handler serves the server's copy.
        for (int i = 0; i < 100 && JsBridgeLoader.getInstance().getCachedInfo() == null; i++) {
            Thread.sleep(50);
        }
        String served = text(onWebViewThread(() -> handler.getResource(bridgeUrl)));
        assertTrue(served.contains("served by the stand-in server"));

        // Clearing the in-memory info makes getCachedInfo load the saved URL and content back, and
        // they must equal what was served.
        setField(JsBridgeLoader.getInstance(), "cachedInfo", null);
        JsBridgeLoader.JsBridgeInfo saved = JsBridgeLoader.getInstance().getCachedInfo();
        assertEquals(bridgeUrl, saved.getUrl());
        assertEquals(served, saved.getContent());
    }

    @Test
    public void creativeAndIconAreServedFromTheirLocalFilesOnly() throws Exception {
        AdInfo adInfo = new AdInfo("req-2", 30008, server.ad(201));
        adInfo.parse();
        CreativeResourceHandler creatives = new CreativeResourceHandler(adInfo);
        CardIconResolver icons = new CardIconResolver(adInfo);
        // Before any caching, both handlers return null, even for their own URLs.
        assertNull(creatives.getResource(adInfo.getCreativeUrl()));
        assertNull(icons.getResource(adInfo.getICardInfo().getIconUrl()));

        adInfo.cacheAd(new AdInfo.ICachedCallback() {
            @Override
            public void onCached(AdInfo info) {
                results.add("creative");
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        });
        adInfo.cacheICardMaterial(new AdInfo.ICacheMaterialCallback() {
            @Override
            public void onCached() {
                results.add("icon");
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        });
        // Exactly two callbacks are expected, one per cache call, and neither may be a failure.
        assertEquals(2, java.util.stream.Stream.of(next(), next()).filter(r -> !r.equals("failed")).count());

        WebResourceResponse creative = creatives.getResource(adInfo.getCreativeUrl());
        // The creative is served byte for byte from its local file, with status 200.
        assertArrayEquals(Files.readAllBytes(new File(adInfo.getCreativeLocalFile()).toPath()),
                creative.getData().readAllBytes());
        assertEquals(200, creative.getStatusCode());
        // The icon resolver also accepts a Uri. Each handler returns null for the other's URL.
        assertNotNull(icons.getResource(android.net.Uri.parse(adInfo.getICardInfo().getIconUrl())));
        assertNull(creatives.getResource(adInfo.getICardInfo().getIconUrl()));
        assertNull(icons.getResource(adInfo.getCreativeUrl()));
    }
}
