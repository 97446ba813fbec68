/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): a banner's size type,
 * with its width and height for a custom size.
 */
package com.mbridge.msdk.out;

public class BannerSize {
    private final int sizeType;
    private final int width;
    private final int height;

    public BannerSize(int sizeType, int width, int height) {
        this.sizeType = sizeType;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "BannerSize(" + sizeType + ", " + width + "x" + height + ")";
    }
}
