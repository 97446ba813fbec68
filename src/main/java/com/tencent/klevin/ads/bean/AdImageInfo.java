/*
 * Copies an image creative's URL and pixel size out of the protocol message at construction;
 * AdInfo makes one only when the image has a non-empty URL.
 */
package com.tencent.klevin.ads.bean;

import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

/**
 * An ad's image creative: its URL and size in pixels.
 */
public class AdImageInfo {
    private final String url;
    private final int width;
    private final int height;

    AdImageInfo(Sspservice.Image image) {
        this.url = image.url;
        this.width = image.width;
        this.height = image.height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
