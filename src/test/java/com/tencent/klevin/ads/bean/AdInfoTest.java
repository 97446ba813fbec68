/*
 * Tests AdInfo against ads the local AdServer builds by template: parsing, parcelling, event
 * tracking and creative caching. Each test starts from a reset SDK initialised against the server.
 * parsed() requires parse() to succeed, and cache() either downloads the creative (cacheAd) or
 * only checks for an existing file (checkAdCache), blocking on the callback through await().
 */
package com.tencent.klevin.ads.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdInfoTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        SdkReset.newProcess();
        server = AdServer.start();
        KlevinManager.init(RuntimeEnvironment.getApplication(),
                new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdInfo parsed(Sspservice.Ad ad) {
        // The request id "req-9" and pos id 30008 are checked again after the parcel round trip.
        AdInfo info = new AdInfo("req-9", 30008, ad);
        assertTrue(info.parse());
        return info;
    }

    /** Waits for the callback of a cache call; what it got. */
    private static String await(List<String> results, CountDownLatch done) throws InterruptedException {
        // Waits up to 10 seconds; the first recorded result is the answer.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return results.get(0);
    }

    private static String cache(AdInfo info, boolean download) throws InterruptedException {
        List<String> results = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        AdInfo.ICachedCallback callback = new AdInfo.ICachedCallback() {
            @Override
            public void onCached(AdInfo adInfo) {
                results.add("cached");
                done.countDown();
            }

            @Override
            public void onFailed() {
                results.add("failed");
                done.countDown();
            }
        };
        if (download) {
            info.cacheAd(callback);
        } else {
            info.checkAdCache(callback);
        }
        return await(results, done);
    }

    @Test
    public void parseNeedsAKnownTemplateAndACreative() {
        // Template 202 is a video ad: no image info, a 15 second duration with a cover, the
        // creative url equal to the video url, and an eCPM of 150.
        AdInfo video = parsed(server.ad(202));
        assertNull(video.getImageInfo());
        assertEquals(15, video.getVideoInfo().getDuration());
        assertNotNull(video.getVideoInfo().getCoverInfo());
        assertEquals(video.getVideoInfo().getUrl(), video.getCreativeUrl());
        assertEquals("Install", video.getICardInfo().getBtnLabel());
        assertEquals(150, video.getECPM());

        // An empty image url leaves no creative and template 999 is unknown, so both parses fail;
        // a price of 0 still parses but gives eCPM -1.
        Sspservice.Ad noCreative = server.ad(100);
        noCreative.image.url = "";
        assertFalse(new AdInfo("r", 1, noCreative).parse());
        Sspservice.Ad unknown = server.ad(100);
        unknown.template = 999;
        assertFalse(new AdInfo("r", 1, unknown).parse());
        Sspservice.Ad unpriced = server.ad(100);
        unpriced.price = 0;
        assertEquals(-1, parsed(unpriced).getECPM());
    }

    @Test
    public void aParcelKeepsTheAdAndItsState() throws Exception {
        AdInfo info = parsed(server.ad(100));
        // Caching first means the local file path and its existence must survive the round trip
        // too.
        assertEquals("cached", cache(info, true));
        info.setPresent();
        info.setWinPrice(180);
        info.setWebTemplateUrl("https://t/100.html");
        info.setWebTemplate("<html></html>");
        info.setEndcardTemplate("<html>end</html>");
        info.getAdStat().setStartTime(1000);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(info, 0);
        // The position goes back to 0 before reading; otherwise the read would start past the
        // written data.
        parcel.setDataPosition(0);
        AdInfo copy = parcel.readParcelable(AdInfo.class.getClassLoader());
        parcel.recycle();

        assertEquals("req-9", copy.getRequestId());
        assertEquals(30008, copy.getPosId());
        assertEquals(info.getLoadTime(), copy.getLoadTime());
        assertTrue(copy.isPresent());
        assertEquals(180, copy.getWinPrice());
        assertEquals("https://t/100.html", copy.getWebTemplateUrl());
        assertEquals("<html></html>", copy.getWebTemplate());
        assertEquals("<html>end</html>", copy.getEndcardTemplate());
        assertEquals(info.getCreativeLocalFile(), copy.getCreativeLocalFile());
        assertTrue(copy.isCreativeFileExists());
        assertEquals(640, copy.getImageInfo().getWidth());
        assertEquals("Game 100", copy.getAppName());
        assertNotNull(copy.getAdStat().getStats());
    }

    @Test
    public void trackingRequestsTheEventsUrlsWithTheMacrosFilled() throws Exception {
        AdInfo info = parsed(server.ad(100));
        Map<String, Object> macros = new HashMap<>();
        // Keys are the url placeholders; the space is sent as %20 and the number as its text.
        macros.put("{CLICK_EVENT_TYPE}", "ad click");
        macros.put("{PLAY_DURATION}", 3);
        info.trackingEvent(2, macros);
        // Events 2 and 3 are both tracked, yet only one request, for click, is expected for this
        // ad.
        info.trackingEvent(3, macros);
        // Polls every 50 ms, about 5 seconds at most, for the first track request; the next 200 ms
        // catches any late second one.
        for (int i = 0; i < 100 && server.requests().stream().noneMatch(r -> r.startsWith("GET /track/")); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        List<String> tracked = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith("GET /track/")) {
                tracked.add(request);
            }
        }
        assertEquals(List.of("GET /track/click?event=ad%20click&duration=3"), tracked);
    }

    @Test
    public void cacheAdSavesTheCreativeOrFails() throws Exception {
        Sspservice.Ad ad = server.ad(100);
        AdInfo info = parsed(ad);
        // Before any download the check fails; after cacheAd the file holds exactly the 640x360
        // PNG served, and a fresh AdInfo for the same ad then passes the check.
        assertEquals("failed", cache(info, false));
        assertEquals("cached", cache(info, true));
        assertArrayEquals(AdServer.png(640, 360, 0x2E7D32), Files.readAllBytes(new File(info.getCreativeLocalFile()).toPath()));
        assertEquals("cached", cache(parsed(server.ad(100)), false));

        // Pointing the image at a file the server lacks makes the download fail and leaves no
        // local file.
        ad.image.url = server.url() + "files/missing.png";
        AdInfo missing = parsed(ad);
        assertEquals("failed", cache(missing, true));
        assertFalse(missing.isCreativeFileExists());
    }
}
