/*
 * Turns the first parsed ad into an interstitial ad and delivers it once its assets are cached.
 * onAdsLoaded keeps that ad, starts template caching without waiting for it, then calls cacheAd:
 * success leads to onAdLoaded, failure to the image-download error. onAdLoaded builds an
 * InterstitialAdImpl, posts it to the listener on the main thread, then starts caching iCard
 * material, whose outcome is only logged.
 */
package com.tencent.klevin.ads.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.impl.InterstitialAdImpl;
import com.tencent.klevin.base.log.ARMLog;

import java.util.List;

public class InterstitialAdLoader extends AdLoader {
    /**
     * Holds the first ad from the latest response; the iCard caching in onAdLoaded reads this
     * field rather than the method's parameter.
     */
    private AdInfo adInfo;

    public InterstitialAdLoader(InterstitialAdRequest adRequest, InterstitialAd.InterstitialAdLoadListener listener) {
        super(adRequest, listener);
    }

    @Override
    void onAdsLoaded(List<AdInfo> ads) {
        if (null != ads && ads.size() > 0) {
            // Any ads after the first are dropped.
            this.adInfo = ads.get(0);
        }
        if (null != adInfo) {
            //这里先缓存模板
            cacheWebTemplate(adInfo);
            adInfo.cacheAd(new AdInfo.ICachedCallback() {
                @Override
                public void onCached(AdInfo adInfo) {
                    onAdLoaded(adInfo);
                }

                @Override
                public void onFailed() {
                    notifyLoadError(AdConstants.AD_IMAGE_DOWNLOAD_ERROR.code,
                            AdConstants.AD_IMAGE_DOWNLOAD_ERROR.message);
                }
            });
        }
    }

    @Override
    void onAdLoaded(AdInfo adInfo) {
        ARMLog.s("KLEVINSDK_interstitialLoad", "ad load success: " + adRequest.getAdType());
        // Sets up the WebViewManager before the ad object is created.
        registerAdReceiver();
        final InterstitialAd interstitialAd = new InterstitialAdImpl((InterstitialAdRequest) adRequest, adInfo);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        ((InterstitialAd.InterstitialAdLoadListener)listener).onAdLoaded(interstitialAd);
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
        // Starts after the listener callback is posted, so iCard material may still be loading
        // when the ad reaches the listener.
        if (this.adInfo != null && this.adInfo.getICardInfo() != null) {
            this.adInfo.cacheICardMaterial(new AdInfo.ICacheMaterialCallback() {
                @Override
                public void onCached() {
                    ARMLog.d("KLEVINSDK_interstitialLoad", "cache icard material success");
                }

                @Override
                public void onFailed() {
                    ARMLog.d("KLEVINSDK_interstitialLoad", "cache icard material failed");
                }
            });
        }
    }
}
