package com.tencent.klevin.ads.bean;

import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

/**
 * An ad's video creative: its URL, size in pixels, duration in seconds, and cover image (null when it has none).
 */
public class AdVideoInfo {
    private final String url;
    private final int width;
    private final int height;
    private final int duration;
    private final CoverInfo coverInfo;

    /**
     * Package-private, so an AdVideoInfo is built here from the protocol's Video message.
     */
    AdVideoInfo(Sspservice.Video video) {
        this.url = video.url;
        this.width = video.width;
        this.height = video.height;
        this.duration = video.duration;
        // A missing cover and a cover with an empty URL both give a null CoverInfo. Callers
        // therefore test getCoverInfo() for null, never for an empty URL.
        this.coverInfo = video.cover == null || video.cover.url.isEmpty() ? null : new CoverInfo(video.cover);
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

    public int getDuration() {
        return duration;
    }

    public CoverInfo getCoverInfo() {
        return coverInfo;
    }

    /**
     * The image shown before and after the video plays.
     */
    public static class CoverInfo extends AdImageInfo {
        CoverInfo(Sspservice.Image cover) {
            super(cover);
        }
    }
}
