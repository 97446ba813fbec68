/*
 * Loads a splash ad from the first returned record. The record's media is cached, and on success a
 * SplashAdImpl is built and passed to the listener through the inherited handler. A load timeout
 * from the base class is forwarded to the listener as onTimeOut after the base handling runs.
 */
package com.tencent.klevin.ads.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.impl.SplashAdImpl;
import com.tencent.klevin.base.log.ARMLog;

import java.util.List;

public class SplashAdLoader extends AdLoader {
    private static final String TAG = "KLEVINSDK_splashLoad";

    private AdInfo adInfo;

    public SplashAdLoader(SplashAdRequest adRequest, SplashAd.SplashAdLoadListener listener) {
        super(adRequest, listener);
    }

    @Override
    void onAdsLoaded(List<AdInfo> adInfos) {
        if (adInfos != null && adInfos.size() > 0) {
            // Only the first record is used; on a null or empty list the field keeps its previous
            // value, which is null on a fresh loader.
            adInfo = adInfos.get(0);
        }
        if (adInfo != null) {
            adInfo.cacheAd(new AdInfo.ICachedCallback() {
                @Override
                public void onCached(AdInfo adInfo) {
                    onAdLoaded(adInfo);
                }

                @Override
                public void onFailed() {
                    // Here adInfo is the field, since onFailed has no argument. An image record
                    // reports an image download error, and otherwise a video record reports a
                    // video one; a record with neither sends no error at all.
                    if (adInfo.getImageInfo() != null) {
                        notifyLoadError(AdConstants.AD_IMAGE_DOWNLOAD_ERROR.code,
                                AdConstants.AD_IMAGE_DOWNLOAD_ERROR.message);
                    } else if (adInfo.getVideoInfo() != null) {
                        notifyLoadError(AdConstants.AD_VIDEO_DOWNLOAD_ERROR.code,
                                AdConstants.AD_VIDEO_DOWNLOAD_ERROR.message);
                    }
                }
            });
        }
    }

    @Override
    void onAdLoaded(AdInfo adInfo) {
        ARMLog.s(TAG, "ad load success: " + adRequest.getAdType());
        // Built from the record that the cache callback hands back, not from the field.
        final SplashAd splashAd = new SplashAdImpl((SplashAdRequest) adRequest, adInfo);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        ((SplashAd.SplashAdLoadListener) listener).onAdLoaded(splashAd);
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    @Override
    void onLoadTimeout() {
        // The base handling runs first, then onTimeOut is posted like the other listener
        // callbacks, and any exception from app code is reported.
        super.onLoadTimeout();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        ((SplashAd.SplashAdLoadListener) listener).onTimeOut();
                    }
                } catch (Exception e) {
                    KlevinManager.reportException(e);
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }
}
