/*
 * Builds a reward ad request that adds three settings, the reward time, auto-mute and the reward
 * trigger, to the shared position id and count. Each setting has a chainable setter on the nested
 * Builder, and build() copies them into final fields. A setter that is never called leaves its
 * default: 0, false and 0.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * A request for reward ads: how long the video must play for the reward, whether it starts muted, and what
 * triggers the reward.
 */
public class RewardAdRequest extends AdRequest {
    private final int rewardTime;
    private final boolean autoMute;
    private final int rewardTrigger;

    private RewardAdRequest(Builder builder) {
        super(builder);
        this.rewardTime = builder.rewardTime;
        this.autoMute = builder.autoMute;
        this.rewardTrigger = builder.rewardTrigger;
    }

    @Override
    public AdType getAdType() {
        return AdType.REWARD_AD;
    }

    public int getRewardTime() {
        return rewardTime;
    }

    public boolean isAutoMute() {
        return autoMute;
    }

    public int getRewardTrigger() {
        return rewardTrigger;
    }

    /**
     * Because the type parameter is this Builder, the inherited posId and adCount setters also
     * return it, so a chain such as new Builder().posId(1).rewardTime(30).autoMute(true).build()
     * compiles.
     */
    public static final class Builder extends AdRequest.Builder<Builder> {
        private int rewardTime;
        private boolean autoMute;
        private int rewardTrigger;

        public Builder rewardTime(int rewardTime) {
            this.rewardTime = rewardTime;
            return this;
        }

        public Builder autoMute(boolean autoMute) {
            this.autoMute = autoMute;
            return this;
        }

        public Builder rewardTrigger(int rewardTrigger) {
            this.rewardTrigger = rewardTrigger;
            return this;
        }

        public RewardAdRequest build() {
            return new RewardAdRequest(this);
        }
    }
}
