/*
 * Shows a reward ad by starting an activity chosen by template group: group 10005 (templates 301
 * and 302) opens the interactive activity, and other reward templates open the plain one. The
 * request's reward time, auto mute and reward trigger travel as intent extras. As with
 * interstitials, the listener is copied to a static field read through getListener and cleared
 * only by clearListener. The ad is marked shown once the activity is started.
 */
package com.tencent.klevin.ads.impl;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.base.log.ARMLog;

public class RewardAdImpl extends RewardAd {
    private final BaseAd baseAd;
    private RewardAdListener adListener;
    /**
     * Kept beside baseAd because BaseAd stores it only as AdRequest, while show needs the
     * reward-specific getters of RewardAdRequest.
     */
    private final RewardAdRequest request;
    private static RewardAdListener listener;

    public static RewardAdListener getListener() {
        return listener;
    }

    public static void clearListener() {
        listener = null;
    }

    public RewardAdImpl(RewardAdRequest request, AdInfo adInfo) {
        baseAd = new BaseAd(request, adInfo);
        this.request = request;
    }

    @Override
    public void setListener(RewardAdListener listener) {
        this.adListener = listener;
    }

    @Override
    public void show() {
        Context context = KlevinSdk.getInstance().getContext();

        if (!baseAd.validateRequest(context, adListener)) {
            return;
        }

        Intent intent = new Intent();
        // validateRequest has already confirmed a reward template, so only 102 and 103 take the
        // else branch.
        if (AdTypeMapper.getTemplateCode(baseAd.adInfo.getTemplate()) == 10005) {  // 互动激励视频
            intent.setClass(context, InteractiveActivity.class);
        } else {
            intent.setClass(context, RewardAdActivity.class); // 激励视频
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", baseAd.adInfo);
        intent.putExtra("adRewardDuration", request.getRewardTime());
        intent.putExtra("autoMute", request.isAutoMute());
        intent.putExtra("adRewardTrigger", request.getRewardTrigger());
        listener = adListener;
        context.startActivity(intent);
        ARMLog.e("KLEVINSDK_rewardAd", "showAD startActivity | template is: " + baseAd.adInfo.getTemplate());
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
