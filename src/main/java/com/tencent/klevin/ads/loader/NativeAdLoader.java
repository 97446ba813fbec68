/*
 * Wraps each parsed ad as a native image ad or native video ad according to its template id, then
 * hands the whole list to the listener on the main thread.
 */
package com.tencent.klevin.ads.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.NativeAdBase;
import com.tencent.klevin.ads.nativ.NativeImageAd;
import com.tencent.klevin.ads.nativ.NativeVideoAd;
import com.tencent.klevin.base.log.ARMLog;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader extends AdLoader {

    /**
     * Collects the wrapped ads; this same list object is what the listener receives.
     */
    private List<NativeAd> nativeAds = new ArrayList<>();

    public NativeAdLoader(NativeAdRequest adRequest, NativeAd.NativeAdLoadListener listener) {
        super(adRequest, listener);
    }

    @Override
    void onAdsLoaded(List<AdInfo> ads) {
        if (null != ads && ads.size() > 0) {
            ARMLog.s("KLEVINSDK_nativeLoad", "ad load success: " + adRequest.getAdType());
            for (AdInfo adInfo : ads) {
                NativeAdBase nativeAd = null;
                // Template 201 builds an image ad and 202 a video ad; any other template is
                // skipped without an error.
                if (adInfo.getTemplate() == 201L) {
                    nativeAd = new NativeImageAd((NativeAdRequest) adRequest, adInfo);
                } else if (adInfo.getTemplate() == 202L) {
                    nativeAd = new NativeVideoAd((NativeAdRequest) adRequest, adInfo);
                }
                if (null != nativeAd) {
                    nativeAds.add(nativeAd);
                }
            }
            // If no ad matched either template, the listener gets no callback at all for this
            // load.
            if (nativeAds.size() > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                ((NativeAd.NativeAdLoadListener)listener).onAdLoaded(nativeAds);
                            }
                        } catch (Throwable t) {
                            KlevinManager.reportException(t);
                        }
                    }
                });
            }
        }
    }

    @Override
    void onAdLoaded(AdInfo adInfo) {

    }
}
