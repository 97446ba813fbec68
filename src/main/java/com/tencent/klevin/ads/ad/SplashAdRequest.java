/*
 * Builds a splash ad request from the shared builder's position id and count; code outside the
 * class gets one only through Builder.build().
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * A request for splash ads.
 */
public class SplashAdRequest extends AdRequest {
    private SplashAdRequest(Builder builder) {
        super(builder);
    }

    @Override
    public AdType getAdType() {
        return AdType.SPLASH_AD;
    }

    public static final class Builder extends AdRequest.Builder<Builder> {
        public SplashAdRequest build() {
            return new SplashAdRequest(this);
        }
    }
}
