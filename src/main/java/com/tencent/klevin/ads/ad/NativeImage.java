package com.tencent.klevin.ads.ad;

/**
 * An image of a native ad: its size in pixels and URL.
 */
public class NativeImage {
    private final int width;
    private final int height;
    private final String imageUrl;

    /**
     * Nothing checks the size or that the URL is set; values are kept as given.
     */
    public NativeImage(int width, int height, String imageUrl) {
        this.width = width;
        this.height = height;
        this.imageUrl = imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
