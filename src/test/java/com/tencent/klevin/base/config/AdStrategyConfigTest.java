/*
 * Checks how AdStrategyConfig.parseConfig reads a JSON strategy document and how its getters
 * answer afterwards: on/off switches under a total switch, per-template strategy lookups with
 * their defaults and clamping, and which keys a later parse replaces, keeps or clears. Each test
 * starts from a reset SDK and the singleton instance, so settings carry over between parses within
 * a test but not between tests.
 */
package com.tencent.klevin.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.impl.AdType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdStrategyConfigTest {
    private AdStrategyConfig config;

    @Before
    public void fresh() throws Exception {
        SdkReset.newProcess();
        config = AdStrategyConfig.getInstance();
    }

    @Test
    public void switchesFollowTheTotalSwitchAndExactValues() {
        // Reward is switched off with 0, while types not named stay on; the dialog and webp are
        // set to 2 and stay off, since only an exact 1 enables them.
        assertTrue(config.parseConfig("{\"klevinsdk\":{\"webp_status\":2},"
                + "\"ad_site_status\":{\"ad_reward\":0,\"ad_download_diog\":2,\"ad_template\":1}}"));
        assertFalse(config.isAdTypeEnabled(AdType.REWARD_AD));
        assertTrue(config.isAdTypeEnabled(AdType.SPLASH_AD));
        assertTrue(config.isAdTypeEnabled(AdType.NONE_AD));
        assertFalse("only 1 enables the dialog", config.isDownloadDialogEnabled());
        assertFalse("only 1 enables webp", config.isWebpEnabled());
        assertTrue(config.isNativeTemplateEnabled());

        // With native ads set to 0, templates are off even though ad_template is 1.
        assertTrue(config.parseConfig("{\"ad_site_status\":{\"ad_native\":0,\"ad_template\":1}}"));
        assertFalse("templates need native ads", config.isNativeTemplateEnabled());

        // A total status of 0 turns off every type, named or not, and overrides the dialog's 1.
        assertTrue(config.parseConfig("{\"klevinsdk\":{\"ad_total_status\":0},\"ad_site_status\":{\"ad_download_diog\":1}}"));
        assertFalse(config.isAdTypeEnabled(AdType.SPLASH_AD));
        assertFalse(config.isAdTypeEnabled(AdType.NONE_AD));
        assertFalse(config.isDownloadDialogEnabled());
    }

    @Test
    public void strategyLookupsTakeTheFirstMatchAndClampTheirValues() {
        // The bare 7 in the strategy list does not fail the parse. Template 201 is in both
        // strategies and takes the first.
        assertTrue(config.parseConfig("{\"ad_strategy\":[7,"
                + "{\"teamplate\":[100,201],\"click_area\":2,\"splash_skip_time\":-1,\"skip_show_time\":-3,"
                + "\"disable_stream_video\":2,\"interactive_auto_play\":1,\"auto_download\":2,"
                + "\"template_list\":[{\"template_id\":999,\"template_url\":\"https://t/999\"},"
                + "{\"template_id\":201,\"template_url\":\"https://t/201\",\"template_url_endCard\":\"https://e/201\"}]},"
                + "{\"teamplate\":[201,301],\"click_area\":1,\"splash_skip_time\":4,\"skip_show_time\":6,"
                + "\"disable_stream_video\":1,\"auto_download\":1}]}"));
        // Out-of-range values fall back: click_area 2 gives 0, splash_skip_time -1 gives 5,
        // skip_show_time -3 gives 0, and 2 for stream video or auto download reads as false.
        assertEquals(0, config.getClickArea(201));
        assertEquals(5, config.getSplashSkipTime(100));
        assertEquals(0, config.getSkipShowTime(100));
        assertFalse(config.isStreamVideoDisabled(201));
        assertFalse(config.isInteractiveAutoPlayDisabled(201));
        assertFalse(config.isAutoDownload(100));
        assertEquals("https://t/201", config.getTemplateUrl(201));
        assertEquals("https://e/201", config.getEndCardTemplateUrl(201));
        // 999 is in template_list but not in that strategy's template ids, so the lookup misses
        // and yields "".
        assertEquals("", config.getTemplateUrl(999));

        // 301 matches only the second strategy, whose in-range values are returned as given; it
        // has no interactive_auto_play key, so autoplay reads as disabled.
        assertEquals(1, config.getClickArea(301));
        assertEquals(4, config.getSplashSkipTime(301));
        assertEquals(6, config.getSkipShowTime(301));
        assertTrue(config.isStreamVideoDisabled(301));
        assertTrue(config.isAutoDownload(301));
        assertTrue(config.isInteractiveAutoPlayDisabled(301));

        // An id in no strategy gets the defaults: a skip time of 5 and autoplay disabled.
        assertEquals(5, config.getSplashSkipTime(12345));
        assertTrue(config.isInteractiveAutoPlayDisabled(12345));
    }

    @Test
    public void aParseKeepsWhatItDoesNotNameAndFailsOnBadIds() {
        assertTrue(config.parseConfig("{\"request_interval\":600,\"klevinsdk\":{\"ad_expire_time\":60},"
                + "\"ad_strategy\":[{\"teamplate\":[100],\"splash_skip_time\":3}]}"));
        assertEquals(600, config.getRequestInterval());

        // A non-numeric interval falls back to 86400.
        assertTrue(config.parseConfig("{\"request_interval\":\"soon\"}"));
        assertEquals(86400, config.getRequestInterval());
        assertEquals("a missing klevinsdk keeps the previous values", 60, config.getAdExpireTime());
        assertEquals("a missing ad_strategy clears the strategies", 5, config.getSplashSkipTime(100));

        // Unlike the bare 7 earlier, a non-numeric template id or a non-object template_list entry
        // fails the whole parse, as does text that is not JSON.
        assertFalse(config.parseConfig("{\"ad_strategy\":[{\"teamplate\":[100,\"x\"]}]}"));
        assertFalse(config.parseConfig("{\"ad_strategy\":[{\"teamplate\":[100],\"template_list\":[5]}]}"));
        assertFalse(config.parseConfig("not json"));
    }
}
