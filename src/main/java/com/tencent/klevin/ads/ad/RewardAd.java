package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.listener.AdLoadListener;

/**
 * A loaded reward ad, shown full screen by show().
 */
public abstract class RewardAd extends BiddingAd {
    /** Events of a shown reward ad. */
    public interface RewardAdListener extends AdListener {
        void onAdShow();

        void onAdClick();

        void onAdClosed();

        /** The user has earned the reward. */
        void onReward();
    }

    /**
     * onAdLoaded hands over the ad; onVideoPrepared is a separate signal for when its video can
     * play.
     */
    public interface RewardAdLoadListener extends AdLoadListener<RewardAd> {
        void onAdLoaded(RewardAd ad);

        /** The video can play: its cover or its cached media is ready. */
        void onVideoPrepared(RewardAd ad);
    }

    public abstract void setListener(RewardAdListener listener);

    public abstract void show();

    public abstract boolean isValid();
}
