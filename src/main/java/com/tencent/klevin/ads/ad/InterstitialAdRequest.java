/*
 * Builds an interstitial ad request from the shared builder's position id and count; the
 * constructor is private, so code outside the class gets one through Builder.build().
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * A request for interstitial ads.
 */
public class InterstitialAdRequest extends AdRequest {
    private InterstitialAdRequest(Builder builder) {
        super(builder);
    }

    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL_AD;
    }

    public static final class Builder extends AdRequest.Builder<Builder> {
        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(this);
        }
    }
}
