package com.tencent.klevin.ads.ad;

/**
 * The size of an express ad in dp; -1 for a side the ad's content decides.
 */
public class AdSize {
    private final float width;
    private final float height;

    /**
     * Nothing is checked; 0, -1 and any other value are kept as given.
     */
    public AdSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
