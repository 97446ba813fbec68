/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): the banner slot the
 * host gives an adapter (size type, width and height for type 6, muted).
 */
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotBanner {
    private final int bannerSize;
    private final int width;
    private final int height;
    private final boolean muted;

    public GMAdSlotBanner(int bannerSize, int width, int height, boolean muted) {
        this.bannerSize = bannerSize;
        this.width = width;
        this.height = height;
        this.muted = muted;
    }

    public int getBannerSize() {
        return bannerSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMuted() {
        return muted;
    }
}
