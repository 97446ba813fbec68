/*
 * Plays the host around the banner adapter under Robolectric. host() builds an activity whose
 * content is a FrameLayout kept in screen, then calls load for each case. load sets up a fresh
 * adapter with a slot, unit id, bid string and server parameters, hooks printing listeners onto
 * the ad it hands back, and drains the main looper so a callback posted there can run before load
 * returns. showClickCloseDestroy then attaches the ad's view to screen, clicks it and destroys it,
 * while the self-rendered native ad is bound into a TTNativeAdView by hand. main runs the test
 * outside a test runner.
 */
package com.bytedance.example;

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
import com.bytedance.msdk.adapter.mintegral.MintegralBannerAdapter;
import com.bytedance.msdk.adapter.mintegral.R;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.format.TTMediaView;
import com.bytedance.msdk.api.format.TTNativeAdView;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;
import com.bytedance.msdk.api.v2.slot.GMAdSlotBanner;
import com.bytedance.msdk.base.TTBaseAd;
import com.bytedance.sdk.openadsdk.api.plugin.b.b;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the mediation host's part and no more: Robolectric is the device, this runner loads the Mintegral banner
 * adapter with a slot and server parameters, shows what it loads, clicks and closes it, destroys it, and prints
 * what reaches the host. Last, it prints the cipher's envelope of a small JSON object.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationHostExample {
    /**
     * The activity's content view, set in host() before any ad is shown; showClickCloseDestroy and
     * the native case add ad views to it so they are attached to a window.
     */
    private FrameLayout screen;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(MediationHostExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when every test passed and 1 otherwise, after each failure's stack
        // trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs every task already due on the paused main looper; without it, callbacks and view work
     * posted to the main thread would stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sub and origin types go in as a pair and only when subType is non-null: params(true, null,
     * null) gives just allow_show_close_btn=true, while params(false, 4, 1) also adds
     * tt_ad_sub_type=4 and tt_ad_origin_type=1.
     */
    private static Map<String, Object> params(boolean closable, Integer subType, Integer originType) {
        Map<String, Object> params = new HashMap<>();
        params.put("allow_show_close_btn", closable);
        if (subType != null) {
            params.put("tt_ad_sub_type", subType);
            params.put("tt_ad_origin_type", originType);
        }
        return params;
    }

    private TTBaseAd load(String name, Context context, GMAdSlotBanner slot, String slotId, String adm,
                          Map<String, Object> params) {
        System.out.println("== " + name);
        // A one-element array lets the anonymous callback hand the ad out; it stays null unless
        // onAdLoaded has run by the time the looper is idled, so a failed or late load makes this
        // method return null.
        TTBaseAd[] loaded = new TTBaseAd[1];
        MintegralBannerAdapter adapter = new MintegralBannerAdapter();
        // The fourth argument is the same "rit-901" for every case, the string also put in the
        // JSON printed at the end.
        adapter.setUp(slot, slotId, adm, "rit-901", new GMBannerBaseAdapter.LoadCallback() {
            @Override
            public void onAdLoaded(TTBaseAd ad) {
                System.out.println("host: loaded " + ad.getClass().getSimpleName() + ", request " + ad.getReqId()
                        + ", express " + ad.isExpressAd());
                // Listeners are set inside onAdLoaded so they are in place before the host shows
                // or clicks the ad.
                ad.setTTAdatperCallback(new ITTAdapterBannerAdListener() {
                    @Override public void onAdShow() { System.out.println("host: " + name + " onAdShow"); }
                    @Override public void onAdClicked() { System.out.println("host: " + name + " onAdClicked"); }
                    @Override public void onAdLeftApplication() { System.out.println("host: " + name + " onAdLeftApplication"); }
                    @Override public void onAdClosed() { System.out.println("host: " + name + " onAdClosed"); }
                });
                ad.setTTVideoListener(() -> System.out.println("host: " + name + " onVideoStart"));
                loaded[0] = ad;
            }

            @Override
            public void onAdFailed(AdError error) {
                System.out.println("host: failed " + error.getMessage());
            }
        });
        // loadAd is followed by idle() so the callback has run before loaded[0] is read.
        adapter.loadAd(context, params);
        idle();
        return loaded[0];
    }

    private void showClickCloseDestroy(TTBaseAd ad) {
        // Assumes getAdView returns a ViewGroup with layout params and a TextView as its first
        // child, since all three are read without checks.
        ViewGroup view = (ViewGroup) ad.getAdView();
        System.out.println("ad view " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + ": "
                + ((TextView) view.getChildAt(0)).getText());
        screen.addView(view);
        idle();
        // The first child is clicked, then the second only when it exists, so a one-child view
        // gets a single click.
        view.getChildAt(0).performClick();
        if (view.getChildCount() > 1) {
            view.getChildAt(1).performClick();
        }
        ad.onDestroy();
        // Destroying before the view leaves screen lets the printed child count show what
        // onDestroy itself removed.
        System.out.println("destroyed: " + ad.hasDestroyed() + ", views left " + view.getChildCount());
        screen.removeView(view);
    }

    @Test
    public void host() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);

        // Three banner cases on one unit id: the first two differ in slot arguments and
        // close-button flag, and the third passes a non-empty bid string where the others pass "".
        showClickCloseDestroy(load("banner type 1", activity, new GMAdSlotBanner(1, 0, 0, false), "unit-banner", "",
                params(true, null, null)));
        showClickCloseDestroy(load("banner type 6 600x100", activity, new GMAdSlotBanner(6, 600, 100, false),
                "unit-banner", "", params(false, null, null)));
        showClickCloseDestroy(load("banner by bid token", activity, new GMAdSlotBanner(2, 0, 0, false),
                "unit-banner", "bid-token-7f3a", params(true, null, null)));

        // Passes true as the slot's last argument and sub type 4 with origin type 1; the
        // self-rendered case below keeps sub type 4 but uses origin type 2 and false.
        TTBaseAd express = load("express native", activity, new GMAdSlotBanner(1, 0, 0, true), "unit-express", "",
                params(false, 4, 1));
        System.out.println("ready: " + express.isReadyStatus());
        showClickCloseDestroy(express);
        System.out.println("render after destroy:");
        // Called on the already destroyed ad, so the output shows what render does then.
        express.render();

        TTBaseAd nativeAd = load("self-rendered native", activity, new GMAdSlotBanner(1, 0, 0, false),
                "unit-native", "", params(false, 4, 2));
        System.out.println("bound: title \"" + nativeAd.getTitle() + "\", description \"" + nativeAd.getAdDescription()
                + "\", action \"" + nativeAd.getActionText() + "\" (interaction type " + nativeAd.getInteractionType()
                + "), package " + nativeAd.getPackageName() + ", icon " + nativeAd.getIconUrl() + ", image "
                + nativeAd.getImageUrl());
        // The container holds a media view and a title; the media view needs a generated id
        // because GMViewBinder receives only that id.
        TTNativeAdView container = new TTNativeAdView(activity);
        TTMediaView media = new TTMediaView(activity);
        media.setId(View.generateViewId());
        TextView title = new TextView(activity);
        title.setText(nativeAd.getTitle());
        container.addView(media);
        container.addView(title);
        // The title is the single view in the click list, and null is passed for the third
        // argument.
        nativeAd.registerViewForInteraction(container, Collections.singletonList(title), null,
                new GMViewBinder(media.getId()));
        // Looks the AdChoices id up inside the container, so true means registration put a view
        // with that id into the host's layout.
        System.out.println("AdChoices badge: " + (container.findViewById(R.id.tt_mediation_mtg_ad_choice) != null));
        screen.addView(container);
        idle();
        title.performClick();
        ((ViewGroup) media.getChildAt(0)).getChildAt(0).performClick();
        // The title is clicked again after unregistering to show whether its clicks still reach
        // the host.
        nativeAd.unregisterView();
        System.out.println("click after unregister:");
        title.performClick();
        nativeAd.onDestroy();
        System.out.println("destroyed: " + nativeAd.hasDestroyed());

        // The result is ignored; this case only prints what the host hears for an empty unit id.
        load("empty unit id", activity, new GMAdSlotBanner(1, 0, 0, false), "", "", params(false, null, null));

        JSONObject message = new JSONObject().put("event", "show").put("rit", "rit-901");
        // The JSON's text form is printed beside the string b.a returns for it.
        System.out.println("== cipher\nb.a(" + message + ") = " + b.a(message));
    }
}
