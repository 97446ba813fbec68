/*
 * Tests BaseAd's request validation and its win and bid price reports against a local AdServer.
 * Ads are built from the server's sample ad 100, parsed into an AdInfo for posId 30008 with
 * request id "req-5". validate() passes a callback that appends each error code and then drains
 * the main looper, so codes posted there land in errors before the result is returned. Price
 * reports are checked by polling the server's request log for /track/ hits and base64url-decoding
 * their price field.
 */
package com.tencent.klevin.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseAdTest {
    private AdServer server;
    private Application app;
    /**
     * Holds error codes in arrival order, one for each failed validation.
     */
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkReset.newProcess();
        server = AdServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
    }

    private BaseAd splash(Sspservice.Ad ad) {
        AdInfo info = new AdInfo("req-5", 30008, ad);
        // Every helper parses the AdInfo before it is wrapped in a BaseAd.
        info.parse();
        return new BaseAd(new SplashAdRequest.Builder().posId(30008).build(), info);
    }

    private boolean validate(BaseAd ad) {
        boolean valid = ad.validateRequest(app, (code, message) -> errors.add(code));
        // The looper is drained so any error callback posted to the main thread is in errors
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return valid;
    }

    @Test
    public void validateRequestReportsTheFirstFailedCheck() {
        // Before start() the SDK is uninitialized, which gives the first expected code.
        assertFalse(validate(splash(server.ad(100))));
        start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network after init, validation fails on reachability. The network is
        // restored so the later checks get past this one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(validate(splash(server.ad(100))));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        AdInfo reward = new AdInfo("req-6", 30008, server.ad(100));
        reward.parse();
        // The same sample ad under a reward request fails with the parse-data code.
        assertFalse(validate(new BaseAd(new RewardAdRequest.Builder().posId(30008).build(), reward)));

        BaseAd shown = splash(server.ad(100));
        assertTrue(validate(shown));
        // Once an ad is marked presented, validating it again fails with the repeat-impression
        // code.
        shown.markPresent();
        assertFalse(validate(shown));

        // An expire time of 0 makes even a freshly parsed ad count as expired.
        AdStrategyConfig.getInstance().parseConfig("{\"klevinsdk\":{\"ad_expire_time\":0}}");
        assertFalse(validate(splash(server.ad(100))));

        // Five failures in order, one per check; the single passing validation adds nothing.
        assertEquals(List.of(AdConstants.SDK_INIT_UNINITIALIZED.code, AdConstants.SDK_NETWORK_NOTREACHABLE.code,
                AdConstants.AD_REQUEST_PARSEDATA_FAIL.code, AdConstants.AD_IMP_REPEAT.code,
                AdConstants.AD_EXPIRE_ERROR.code), errors);
    }

    private List<String> awaitHits(int count) throws InterruptedException {
        List<String> hits = new ArrayList<>();
        // This polls up to 100 times at 50 ms, about 5 s. The list is rebuilt from the whole log
        // on each pass, so no hit is counted twice.
        for (int i = 0; i < 100 && hits.size() < count; i++) {
            Thread.sleep(50);
            hits.clear();
            for (String request : server.requests()) {
                if (request.startsWith("GET /track/")) {
                    hits.add(request);
                }
            }
        }
        // The trailing 200 ms lets a surplus hit arrive, so a caller's size check catches extra
        // reports.
        Thread.sleep(200);
        return hits;
    }

    private static String price(String hit) {
        // This captures the text after price= up to the next & or the end. If no price field is
        // present, replaceAll leaves the hit unchanged.
        String field = hit.replaceAll(".*price=([^&]*).*", "$1");
        return new String(Base64.getUrlDecoder().decode(field), StandardCharsets.UTF_8);
    }

    @Test
    public void winPricesReachTheServerAndAnAdWithoutAnEcpmSendsMinusOne() throws Exception {
        start();
        Sspservice.Ad noPrice = server.ad(100);
        // A price of 0 means the ad has no eCPM, so the win hit carries -1 before the request id
        // ("-1:req-5") and ends with code=1.
        noPrice.price = 0;
        splash(noPrice).reportWinPrice(180);
        List<String> hits = awaitHits(1);
        assertEquals(1, hits.size());
        assertTrue(hits.get(0), hits.get(0).startsWith("GET /track/win?") && hits.get(0).endsWith("&code=1"));
        assertEquals("-1:req-5", price(hits.get(0)));

        Sspservice.Ad noNotice = server.ad(100);
        // An ad with an empty nurl sends no win hit. Only the earlier win and the bid below make
        // up the 2 hits.
        noNotice.nurl = "";
        splash(noNotice).reportWinPrice(180);
        // The bid price 200, result 2 and adn "adn-7" show up as price "200:req-5" and the
        // trailing code=2&adn=adn-7.
        splash(server.ad(100)).reportBidResult(200, 2, "adn-7");
        hits = awaitHits(2);
        assertEquals(2, hits.size());
        assertTrue(hits.get(1), hits.get(1).startsWith("GET /track/bid?") && hits.get(1).endsWith("&code=2&adn=adn-7"));
        assertEquals("200:req-5", price(hits.get(1)));
    }
}
