/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): the container the app
 * lays a self-rendered native ad out in.
 */
package com.bytedance.msdk.api.format;

import android.content.Context;
import android.widget.FrameLayout;

public class TTNativeAdView extends FrameLayout {
    public TTNativeAdView(Context context) {
        super(context);
    }
}
