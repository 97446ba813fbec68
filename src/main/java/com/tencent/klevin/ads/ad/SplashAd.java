package com.tencent.klevin.ads.ad;

import android.app.Activity;
import android.view.View;

import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.listener.AdLoadListener;

/**
 * A loaded splash ad: a view the app places itself.
 */
public abstract class SplashAd extends BiddingAd {
    /** Events of a shown splash ad. */
    public interface SplashAdListener extends AdListener {
        void onAdShow();

        void onAdClick();

        /** The user skipped the ad. */
        void onAdSkip();

        /** The ad's time is over. */
        void onAdClosed();
    }

    /**
     * onTimeOut is a separate outcome from onAdLoaded, for an ad that did not arrive in time.
     */
    public interface SplashAdLoadListener extends AdLoadListener<SplashAd> {
        void onAdLoaded(SplashAd ad);

        /** The ad did not arrive in the time the request allows. */
        void onTimeOut();
    }

    /**
     * The app places this view itself; the SDK does not attach it.
     */
    public abstract View getSplashView();

    /** 1 for a video splash, 0 for an image. */
    public abstract int getAdType();

    public abstract void hideSkipButton();

    public abstract void registerAdInteractionListener(Activity activity, SplashAdListener listener);

    public abstract boolean isValid();

    public abstract void destroy();
}
