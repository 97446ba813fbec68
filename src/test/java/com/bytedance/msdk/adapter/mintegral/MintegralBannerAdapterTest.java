/*
 * Exercises the banner adapter under Robolectric: adapter() wires a load callback that logs into
 * host, load() starts a load and idles the main looper so posted callbacks run, and tests then
 * compare the whole ordered host log of load results and ad events. The load callback and the
 * shared listener write to the same list, so an extra, missing or reordered event fails a test.
 * Loaded ads collect in loaded, and load() hands back the newest. show() attaches a view to the
 * activity's content so that events tied to display can fire.
 */
package com.bytedance.msdk.adapter.mintegral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.msdk.adapter.ad.GMBannerBaseAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterBannerAdListener;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.format.TTMediaView;
import com.bytedance.msdk.api.format.TTNativeAdView;
import com.bytedance.msdk.api.v2.GMAdConstant;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;
import com.bytedance.msdk.api.v2.slot.GMAdSlotBanner;
import com.bytedance.msdk.base.TTBaseAd;
import com.mbridge.msdk.widget.MBAdChoice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The qualifiers fix the screen at 360dp times 2, that is 720 px wide, which the size checks in
 * the first test rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MintegralBannerAdapterTest {
    /**
     * Ordered log shared by the load callback and the listener; assertions compare its full
     * content, not single entries.
     */
    private final List<String> host = new ArrayList<>();
    private final List<TTBaseAd> loaded = new ArrayList<>();
    private Activity activity;
    private FrameLayout screen;

    /** The host's listener for a loaded ad: each event is written down. */
    private final ITTAdapterBannerAdListener listener = new ITTAdapterBannerAdListener() {
        @Override public void onAdShow() { host.add("show"); }
        @Override public void onAdClicked() { host.add("click"); }
        @Override public void onAdLeftApplication() { host.add("left"); }
        @Override public void onAdClosed() { host.add("closed"); }
    };

    @Before
    public void screen() {
        // setup() brings the activity to resumed, so views later added to screen sit in a live
        // window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
    }

    private MintegralBannerAdapter adapter(GMAdSlotBanner slot, String slotId, String adm) {
        MintegralBannerAdapter adapter = new MintegralBannerAdapter();
        // A success is logged as "loaded " plus the ad's simple class name, which is how tests see
        // which ad kind the adapter chose; a failure logs the error message.
        adapter.setUp(slot, slotId, adm, "rit-1", new GMBannerBaseAdapter.LoadCallback() {
            @Override
            public void onAdLoaded(TTBaseAd ad) {
                host.add("loaded " + ad.getClass().getSimpleName());
                loaded.add(ad);
            }

            @Override
            public void onAdFailed(AdError error) {
                host.add("failed " + error.getMessage());
            }
        });
        return adapter;
    }

    private TTBaseAd load(Context context, GMAdSlotBanner slot, String slotId, String adm, Map<String, Object> params) {
        adapter(slot, slotId, adm).loadAd(context, params);
        // Idling runs whatever was posted to the main thread; without it the callback could come
        // after the return and loaded would be read too early.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the newest ad so that each load in a loop reads its own result; null when
        // nothing has loaded yet.
        return loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
    }

    /**
     * Each map carries allow_show_close_btn true; the two type keys are put only when non-null, so
     * tests can reach the paths where a key is absent.
     */
    private static Map<String, Object> params(Integer subType, Integer originType) {
        Map<String, Object> params = new HashMap<>();
        params.put("allow_show_close_btn", true);
        if (subType != null) {
            params.put("tt_ad_sub_type", subType);
        }
        if (originType != null) {
            params.put("tt_ad_origin_type", originType);
        }
        return params;
    }

    private static GMAdSlotBanner slot(int type) {
        return new GMAdSlotBanner(type, 0, 0, false);
    }

    private void show(View view) {
        screen.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerLoadsByWaterfallAndByBidTokenAtTheComputedSize() {
        // 360dp at xhdpi: a 720 px wide screen
        int[][] typeWidthHeightExpected = {{1, 0, 0, 112}, {2, 0, 0, 225}, {3, 0, 0, 600}, {4, 0, 0, 92},
                {5, 0, 0, 89}, {6, 600, 100, 120}, {6, 0, 100, 112}, {9, 0, 0, 0}};
        // Each row is type, width, height and expected height in px; the width is always 720, even
        // when the slot asks for 600 (type 6 with 600x100 gives 720 by 120), and type 9 gets a
        // height of 0.
        for (int[] c : typeWidthHeightExpected) {
            TTBaseAd ad = load(activity, new GMAdSlotBanner(c[0], c[1], c[2], false), "unit-b", "", params(null, null));
            ViewGroup.LayoutParams size = ad.getAdView().getLayoutParams();
            assertEquals("type " + c[0], 720, size.width);
            assertEquals("type " + c[0], c[3], size.height);
        }
        // A non-empty adm takes the bid path, still yields an MTBannerView, and its request id
        // must start with "mb-".
        TTBaseAd bid = load(activity, slot(1), "unit-b", "token-1", params(null, null));
        assertEquals("loaded MTBannerView", host.get(host.size() - 1));
        assertTrue(bid.getReqId().startsWith("mb-"));
    }

    @Test
    public void bannerEventsReachTheHostWhileItsListenerIsSetAndDestroyReleases() {
        TTBaseAd ad = load(activity, slot(1), "unit-b", "", params(null, null));
        ViewGroup view = (ViewGroup) ad.getAdView();
        show(view);
        // The view is on screen but no listener is set yet, so nothing beyond the load result is
        // logged.
        assertEquals(List.of("loaded MTBannerView"), host);

        ad.setTTAdatperCallback(listener);
        // The two clicks together must log click, left and closed in that order once the listener
        // is set.
        view.getChildAt(0).performClick();
        view.getChildAt(1).performClick();
        assertEquals(List.of("loaded MTBannerView", "click", "left", "closed"), host);

        // After onDestroy the ad reports itself destroyed and its view is left with no children.
        ad.onDestroy();
        assertTrue(ad.hasDestroyed());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void aBannerReportsOneLoadResultOnly() {
        MintegralBannerAdapter adapter = adapter(slot(1), "unit-b", "");
        // Drives a banner's listener by hand: after the first success, a second success and a late
        // failure add nothing, so one result is reported.
        MintegralBannerAdapter.MTBannerView banner = adapter.new MTBannerView();
        banner.bannerListener.onLoadSuccessed(null);
        banner.bannerListener.onLoadSuccessed(null);
        banner.bannerListener.onLoadFailed(null, "late");
        assertEquals(List.of("loaded MTBannerView"), host);
    }

    @Test
    public void subTypeFourRoutesByOrigin() {
        // With sub type 4, origin 1 gives an express native ad and origin 2 a self-rendered one,
        // while origin 3 or no origin fails with the render-type message.
        load(activity, slot(1), "unit-e", "", params(4, 1));
        load(activity, slot(1), "unit-n", "", params(4, 2));
        load(activity, slot(1), "unit-x", "", params(4, 3));
        load(activity, slot(1), "unit-x", "", params(4, null));
        // The same express load from the application context fails with the message asking for an
        // Activity.
        load(RuntimeEnvironment.getApplication(), slot(1), "unit-e", "", params(4, 1));
        // With no params map this call adds no entry: the expected list has seven entries for
        // eight calls.
        load(activity, slot(1), "unit-x", "", null);
        // A null slot fails with "the ad slot is null"; the next load's idle lets any posted
        // callback run before the check.
        adapter(null, "unit-x", "").loadAd(activity, params(null, null));
        // An empty slot id fails with the unit-id-empty error.
        load(activity, slot(1), "", "", params(null, null));
        assertEquals(List.of("loaded MTExpressNativeAd", "loaded MTNativeAd", "failed 渲染类型错误",
                "failed 渲染类型错误", "failed 需要Activity ,但传的是context", "failed the ad slot is null",
                "failed EXCEPTION_UNIT_ID_EMPTY: the unit id is empty"), host);
    }

    @Test
    public void expressNativeIsReadyForItsTokenAndRenderFailsWithoutAViewGroup() {
        // The last slot argument is true here and a token is given; the ad must report express and
        // ready.
        TTBaseAd ad = load(activity, new GMAdSlotBanner(1, 0, 0, true), "unit-e", "token-9", params(4, 1));
        assertTrue(ad.isExpressAd());
        assertEquals(GMAdConstant.AdIsReadyStatus.AD_IS_READY, ad.isReadyStatus());
        ViewGroup view = (ViewGroup) ad.getAdView();
        // Unlike the banner's 720 px width, this view is 640 by 100.
        assertEquals(640, view.getLayoutParams().width);
        assertEquals(100, view.getLayoutParams().height);

        ad.setTTAdatperCallback(listener);
        // Unlike the banner, showing after the listener is set logs "show" before the clicks.
        show(view);
        view.getChildAt(0).performClick();
        view.getChildAt(1).performClick();
        ad.onDestroy();
        assertNull(ad.getAdView());
        // onDestroy has cleared the ad view, so render() finds no ViewGroup and the failure is
        // logged last.
        ad.render();
        assertEquals(List.of("loaded MTExpressNativeAd", "show", "click", "left", "closed", "failed 渲染失败"), host);
    }

    @Test
    public void selfRenderedNativeBindsItsCampaignAndRegistersOnTheLoadingHandler() {
        // Unit "unit-n" gives title "App unit-n-1", action "install" and interaction type 4; unit
        // "web-unit" gives type 3.
        TTBaseAd install = load(activity, slot(1), "unit-n", "", params(4, 2));
        assertEquals("App unit-n-1", install.getTitle());
        assertEquals("install", install.getActionText());
        assertEquals(4, install.getInteractionType());
        assertEquals(3, load(activity, slot(1), "web-unit", "", params(4, 2)).getInteractionType());

        // The same checks run once on the waterfall path (empty adm) and once on the bid path.
        for (String adm : new String[] {"", "token-5"}) {
            host.clear();
            TTBaseAd ad = load(activity, slot(1), "unit-n", adm, params(4, 2));
            ad.setTTAdatperCallback(listener);
            TTNativeAdView container = new TTNativeAdView(activity);
            TTMediaView media = new TTMediaView(activity);
            media.setId(View.generateViewId());
            TextView title = new TextView(activity);
            container.addView(media);
            container.addView(title);
            GMViewBinder binder = new GMViewBinder(media.getId());
            ad.registerViewForInteraction(container, Collections.singletonList(title), null, binder);
            // Registering twice must still leave exactly one MBAdChoice badge in the container and
            // one child in the media view.
            ad.registerViewForInteraction(container, Collections.singletonList(title), null, binder);
            int badges = 0;
            for (int i = 0; i < container.getChildCount(); i++) {
                badges += container.getChildAt(i) instanceof MBAdChoice ? 1 : 0;
            }
            assertEquals(1, badges);
            assertNotNull(container.findViewById(R.id.tt_mediation_mtg_ad_choice));
            assertEquals(1, media.getChildCount());

            show(container);
            title.performClick();
            ad.unregisterView();
            // After unregisterView the second click logs nothing, so the log ends at the first
            // click.
            title.performClick();
            assertEquals(adm, List.of("loaded MTNativeAd", "show", "click"), host);
            ad.onDestroy();
            // Destroy empties the view the ad placed in the media view.
            assertEquals(0, ((ViewGroup) media.getChildAt(0)).getChildCount());
        }
    }

    @Test
    public void anEmptyCampaignListIsAFailure() {
        MintegralBannerAdapter adapter = adapter(slot(1), "unit-n", "");
        MintegralBannerAdapter.MTNativeAd ad = adapter.new MTNativeAd(activity);
        // An empty list and a null list both fail with the same message, each call reporting its
        // own failure.
        ad.nativeAdListener.onAdLoaded(new ArrayList<>(), 0);
        ad.nativeAdListener.onAdLoaded(null, 0);
        assertEquals(List.of("failed 请求成功，但无广告可用", "failed 请求成功，但无广告可用"), host);
    }
}
