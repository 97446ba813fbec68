package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * What the app asks for: ads of one type for one position, made with the Builder of each request type.
 */
public abstract class AdRequest {
    private final long posId;
    private final int adCount;

    protected AdRequest(Builder<?> builder) {
        this.posId = builder.posId;
        this.adCount = builder.adCount;
    }

    public long getPosId() {
        return posId;
    }

    public int getAdCount() {
        return adCount;
    }

    public abstract AdType getAdType();

    /**
     * The position id is needed; the count defaults to 1. Each setter returns the builder so calls can be chained.
     */
    public abstract static class Builder<B extends Builder<B>> {
        private long posId;
        /**
         * Neither value is checked: posId stays 0 if unset, and a count of 0 or less is kept as
         * given.
         */
        private int adCount = 1;

        public B posId(long posId) {
            this.posId = posId;
            return self();
        }

        public B adCount(int adCount) {
            this.adCount = adCount;
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
