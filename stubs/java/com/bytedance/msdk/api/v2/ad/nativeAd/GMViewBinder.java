/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): the ids of the views
 * the app laid out for a self-rendered native ad.
 */
package com.bytedance.msdk.api.v2.ad.nativeAd;

public class GMViewBinder {
    public final int mediaViewId;

    public GMViewBinder(int mediaViewId) {
        this.mediaViewId = mediaViewId;
    }
}
