/*
 * Shows an interstitial ad by starting a full-screen activity that receives the ad data as an
 * intent extra. show runs the shared checks, then also requires the creative file to exist, and
 * picks the web or native activity from the strategy config. The instance listener is published to
 * a static field that the activity side can read through getListener. After startActivity the show
 * time is recorded and the ad is marked shown, so a second show reports a repeat error.
 */
package com.tencent.klevin.ads.impl;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.InterstitialWebAdActivity;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.log.ARMLog;

public class InterstitialAdImpl extends InterstitialAd {
    private BaseAd baseAd;
    private InterstitialAdListener adListener;
    /**
     * Static, so each show overwrites it with that ad's listener; it stays set until clearListener
     * is called.
     */
    private static InterstitialAdListener listener;

    public static InterstitialAdListener getListener() {
        return listener;
    }

    public static void clearListener() {
        listener = null;
    }

    public InterstitialAdImpl(InterstitialAdRequest request, AdInfo adInfo) {
        baseAd = new BaseAd(request, adInfo);
    }

    @Override
    public void setListener(InterstitialAdListener listener) {
        this.adListener = listener;
    }

    @Override
    public void show() {
        Context context = KlevinSdk.getInstance().getContext();

        if (!baseAd.validateRequest(context, adListener)) {
            return;
        }

        // A missing creative is reported with the same parse-failure code used for a type
        // mismatch.
        if (!baseAd.adInfo.isCreativeFileExists()) {
            ARMLog.s("KLEVINSDK_interstitialAd", "无广告素材展示");
            baseAd.notifyError(adListener, AdConstants.AD_REQUEST_PARSEDATA_FAIL.code, AdConstants.AD_REQUEST_PARSEDATA_FAIL.message);
            return;
        }
        Intent intent = new Intent();
        if (AdStrategyConfig.getInstance().isInterstitialWebEnabled()) {
            intent.setClass(context, InterstitialWebAdActivity.class);
        } else {
            intent.setClass(context, InterstitialAdActivity.class);
        }
        // Android requires this flag when starting an activity from a context that may not be an
        // activity, such as the one from getContext.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", baseAd.adInfo);
        // Set before startActivity so the listener is already in place when the activity starts.
        listener = adListener;
        context.startActivity(intent);
        ARMLog.e("KLEVINSDK_interstitialAd", "showAD startActivity | template is: " + baseAd.adInfo.getTemplate());
        baseAd.adInfo.getAdStat().recordShowTime(System.currentTimeMillis());
        baseAd.markPresent();
    }

    @Override
    public boolean isValid() {
        return baseAd.isShowable();
    }

    @Override
    protected BaseAd getBaseAd() {
        return baseAd;
    }
}
