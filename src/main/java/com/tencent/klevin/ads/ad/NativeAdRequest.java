package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * A request for native ads, with when an app ad's download may start by itself (0 always, 1 on Wi-Fi only).
 */
public class NativeAdRequest extends AdRequest {
    /**
     * Unset it stays 0, which the class comment gives as always; values other than 0 and 1 are
     * kept as given.
     */
    private final int autoDownloadPolicy;

    private NativeAdRequest(Builder builder) {
        super(builder);
        this.autoDownloadPolicy = builder.autoDownloadPolicy;
    }

    @Override
    public AdType getAdType() {
        return AdType.NATIVE_AD;
    }

    public int getAutoDownloadPolicy() {
        return autoDownloadPolicy;
    }

    public static final class Builder extends AdRequest.Builder<Builder> {
        private int autoDownloadPolicy;

        /**
         * Returns this builder so the call chains with the shared setters.
         */
        public Builder autoDownloadPolicy(int autoDownloadPolicy) {
            this.autoDownloadPolicy = autoDownloadPolicy;
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(this);
        }
    }
}
