package com.tencent.klevin.ads.ad;

import android.view.View;

import com.tencent.klevin.listener.AdLoadListener;

import java.util.List;

/**
 * A loaded native express ad: a view the SDK renders from the ad's template.
 */
public abstract class NativeExpressAd extends BiddingAd {
    /**
     * A load gives a list, since the request's adCount may ask for more than one ad.
     */
    public interface NativeExpressAdLoadListener extends AdLoadListener<List<NativeExpressAd>> {
        void onAdLoaded(List<NativeExpressAd> ads);
    }

    /** What happens to a rendered express ad. */
    public interface AdInteractionListener {
        void onRenderSuccess(NativeExpressAd ad, View view);

        void onRenderFailed(NativeExpressAd ad, int code, String message);

        void onAdShow(NativeExpressAd ad);

        void onAdClick(NativeExpressAd ad);

        void onAdClosed(NativeExpressAd ad);
    }

    /**
     * render() reports its result to the listener set here, so set it before rendering.
     */
    public abstract void setInteractionListener(AdInteractionListener listener);

    /** Renders the ad's template; the listener hears the view, or why it failed. */
    public abstract void render();

    /** The rendered view, or null before it rendered. */
    public abstract View getExpressAdView();

    /**
     * After destroy, getExpressAdView should not be relied on.
     */
    public abstract void destroy();
}
