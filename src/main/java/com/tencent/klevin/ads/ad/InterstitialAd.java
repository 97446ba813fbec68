package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.listener.AdLoadListener;

/**
 * A loaded interstitial ad, shown full screen by show().
 */
public abstract class InterstitialAd extends BiddingAd {
    /** Events of a shown interstitial ad. */
    public interface InterstitialAdListener extends AdListener {
        void onAdShow();

        void onAdClick();

        void onAdClosed();
    }

    /**
     * A load gives one ad here, not a list as native loads do.
     */
    public interface InterstitialAdLoadListener extends AdLoadListener<InterstitialAd> {
        void onAdLoaded(InterstitialAd ad);
    }

    /**
     * Each call replaces the listener that hears show()'s events.
     */
    public abstract void setListener(InterstitialAdListener listener);

    public abstract void show();

    public abstract boolean isValid();
}
