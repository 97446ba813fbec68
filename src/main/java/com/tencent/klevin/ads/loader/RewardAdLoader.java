/*
 * Loads a single reward video ad from the first returned record: it may prefetch the video cover,
 * fetches the end-card and web templates, and caches the ad's media. Two paths can mark the video
 * as prepared, a successful cover fetch and a successful media cache, and notifyVideoPrepared lets
 * only the first through, building the RewardAdImpl that later callbacks share. After the media is
 * cached, onAdLoaded reports the ad. If caching fails, a video download error is sent instead,
 * although onVideoPrepared may already have fired from the cover.
 */
package com.tencent.klevin.ads.loader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.impl.RewardAdImpl;
import com.tencent.klevin.ads.web.WebTemplateManager;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.log.ARMLog;

import java.util.List;

public class RewardAdLoader extends AdLoader {
    private static final String TAG = "KLEVINSDK_rewardLoad";

    /**
     * Guards notifyVideoPrepared so that onVideoPrepared fires at most once per loader.
     */
    private boolean videoPrepared = false;
    private RewardAdImpl rewardAd;
    private AdInfo adInfo;

    public RewardAdLoader(RewardAdRequest adRequest, RewardAd.RewardAdLoadListener listener) {
        super(adRequest, listener);
    }

    @Override
    void onAdsLoaded(List<AdInfo> adInfos) {
        if (adInfos != null && adInfos.size() > 0) {
            // Extra records are ignored. With a null or empty list the field keeps its earlier
            // value, which is null on a fresh loader.
            adInfo = adInfos.get(0);
        }

        if (adInfo != null) {
            // The cover is fetched only when streamed video is allowed for this template;
            // otherwise preparation waits for the full media cache.
            if (!AdStrategyConfig.getInstance().isStreamVideoDisabled(adInfo.getTemplate())) {
                loadCover(adInfo);
            }

            loadEndcardTemplate(adInfo);
            cacheWebTemplate(adInfo);
            adInfo.cacheAd(new AdInfo.ICachedCallback() {
                @Override
                public void onCached(AdInfo adInfo) {
                    onAdLoaded(adInfo);
                }

                @Override
                public void onFailed() {
                    notifyLoadError(AdConstants.AD_VIDEO_DOWNLOAD_ERROR.code,
                            AdConstants.AD_VIDEO_DOWNLOAD_ERROR.message);
                }
            });
        }
    }

    private void loadCover(AdInfo adInfo) {
        if (adInfo.getVideoInfo() == null || adInfo.getVideoInfo().getCoverInfo() == null) {
            return;
        }
        String img = adInfo.getVideoInfo().getCoverInfo().getUrl();
        if (TextUtils.isEmpty(img)) {
            return;
        }
        // fetch downloads the image without a target. The two memory policies keep the decoded
        // bitmap out of Picasso's memory cache, and RGB_565 uses 2 bytes per pixel instead of 4.
        Picasso.get().load(img).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).
                config(Bitmap.Config.RGB_565).fetch(new Callback() {
            @Override
            public void onSuccess() {
                notifyVideoPrepared();
            }

            @Override
            public void onError(Exception e) {
                // A failed cover is only logged; the media cache path can still call
                // notifyVideoPrepared.
                ARMLog.e(TAG, "load cover error: " + e.getMessage());
            }
        });
    }

    @Override
    void onAdLoaded(AdInfo adInfo) {
        // notifyVideoPrepared runs before onAdLoaded is posted, so rewardAd already exists and the
        // listener gets onVideoPrepared ahead of onAdLoaded.
        registerAdReceiver();
        // Does nothing if the cover already triggered it; otherwise this is the call that creates
        // rewardAd.
        notifyVideoPrepared();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        ((RewardAd.RewardAdLoadListener) listener).onAdLoaded(rewardAd);
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });

        // Uses the field rather than the callback's argument, so icard material is cached for the
        // record picked in onAdsLoaded; results are only logged.
        if (this.adInfo != null) {
            this.adInfo.cacheICardMaterial(new AdInfo.ICacheMaterialCallback() {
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

    // Creates the reward ad once and reports the prepared video to the listener.
    synchronized void notifyVideoPrepared() {
        // synchronized makes this check-and-set a single step, so if both the cover and the media
        // cache succeed, only one caller builds rewardAd and posts onVideoPrepared.
        if (!videoPrepared) {
            videoPrepared = true;
            if (rewardAd == null) {
                // Built from the adInfo field, so onAdsLoaded must have set it first.
                rewardAd = new RewardAdImpl((RewardAdRequest) adRequest, adInfo);
            }
            ARMLog.s(TAG, "ad load success: " + adRequest.getAdType());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            ((RewardAd.RewardAdLoadListener) listener).onVideoPrepared(rewardAd);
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

    protected void loadEndcardTemplate(AdInfo adInfo) {
        if (adInfo == null) {
            return;
        }
        final AdInfo info = adInfo;
        long templateId = adInfo.getTemplate();
        final String templateUrl = AdStrategyConfig.getInstance().getEndCardTemplateUrl(templateId);
        // The URL is stored on the record even when it is empty, before the early return.
        adInfo.setEndcardTemplateUrl(templateUrl);
        if (TextUtils.isEmpty(templateUrl)) return;
        WebTemplateManager.
                getInstance().
                downloadTemplate(
                        templateUrl, adInfo.getRequestId(), adInfo.getPosition(),
                        new WebTemplateManager.TemplateLoadListener() {
                            @Override
                            public void onFailure() {
                                ARMLog.d(TAG, "onGetTemplateFailed");
                                // On download failure, falls back to whatever content the manager
                                // already holds for this URL, and leaves the end card unset if
                                // that content is empty.
                                String tempContent = WebTemplateManager.
                                        getInstance().getTemplateContent(templateUrl);
                                if (!TextUtils.isEmpty(tempContent) && info != null) {
                                    info.setEndcardTemplate(tempContent);
                                }
                            }

                            @Override
                            public void onSuccess(String templateContent) {
                                ARMLog.d(TAG, "onGetTemplateSuccess");
                                if (info != null) {
                                    info.setEndcardTemplate(templateContent);
                                }
                            }
                        }
                );
    }
}
