/*
 * Turns a batch of loaded ad records into native express ad objects and hands the whole list to
 * the load listener through the inherited handler. It then starts caching web templates and icard
 * material for the same records. All of this work happens in onAdsLoaded; the single-record hook
 * is empty, so this loader depends on the batch path being called.
 */
package com.tencent.klevin.ads.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.NativeExpressAd;
import com.tencent.klevin.ads.ad.NativeExpressAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.express.NativeExpressAdImpl;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAdLoader extends AdLoader {
    private static final String TAG = "KLEVINSDK_nativeLoad";

    /**
     * Filled in onAdsLoaded and passed as is to the listener, so the listener receives this same
     * list object.
     */
    private List<NativeExpressAd> nativeAds = new ArrayList<>();

    public NativeExpressAdLoader(NativeExpressAdRequest adRequest,
                                 NativeExpressAd.NativeExpressAdLoadListener listener) {
        super(adRequest, listener);
    }

    @Override
    void onAdsLoaded(List<AdInfo> adInfos) {
        if (adInfos != null && adInfos.size() > 0) {
            ARMLog.s(TAG, "ad load success: " + adRequest.getAdType());

            // Every element is wrapped, including a null one; only the caching loop below skips
            // null records.
            for (AdInfo adInfo : adInfos) {
                NativeExpressAdImpl ad = new NativeExpressAdImpl((NativeExpressAdRequest) adRequest, adInfo);
                nativeAds.add(ad);
            }
            if (nativeAds.size() > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Catching Throwable stops an exception thrown by app code in the listener
                        // from escaping the posted runnable; it is reported instead.
                        try {
                            if (listener != null) {
                                ((NativeExpressAd.NativeExpressAdLoadListener) listener).onAdLoaded(nativeAds);
                            }
                        } catch (Throwable e) {
                            KlevinManager.reportException(e);
                        }
                    }
                });
            }

            // The position passed along with the request id holds the requested slot id and ad
            // count.
            Sspservice.Position position = new Sspservice.Position();
            position.posId = adRequest.getPosId();
            position.adCount = adRequest.getAdCount();
            cacheWebTemplates(sspRequest.requestId, adInfos, position);
            registerAdReceiver();
            for (final AdInfo adInfo : adInfos) {
                if (adInfo != null && adInfo.getICardInfo() != null) {
                    // The outcome of material caching is only logged and does not change the load
                    // result already sent.
                    adInfo.cacheICardMaterial(new AdInfo.ICacheMaterialCallback() {
                        @Override
                        public void onCached() {
                            ARMLog.d(TAG, "cache icard material success");
                        }

                        @Override
                        public void onFailed() {
                            ARMLog.d(TAG, "cache icard material failed");
                        }
                    });
                }
            }
        }
    }

    @Override
    void onAdLoaded(AdInfo adInfo) {

    }
}
