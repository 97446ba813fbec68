package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdLoadListener;

import java.util.List;

/**
 * A loaded native express ad: a view the SDK renders from the ad's template.
 */
public abstract class NativeExpressAd extends BiddingAd {
    public interface NativeExpressAdLoadListener extends AdLoadListener {
        void onAdLoaded(List<NativeExpressAd> ads);
    }
}
