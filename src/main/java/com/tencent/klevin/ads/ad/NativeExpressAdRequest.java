/*
 * Builds a native express ad request from the shared builder's position id and count; the
 * constructor is private, so code outside the class gets one through Builder.build().
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * A request for native express ads.
 */
public class NativeExpressAdRequest extends AdRequest {
    private NativeExpressAdRequest(Builder builder) {
        super(builder);
    }

    @Override
    public AdType getAdType() {
        return AdType.NATIVE_AD;
    }

    public static final class Builder extends AdRequest.Builder<Builder> {
        public NativeExpressAdRequest build() {
            return new NativeExpressAdRequest(this);
        }
    }
}
