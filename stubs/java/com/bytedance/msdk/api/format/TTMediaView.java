/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): the place of a native
 * ad's media inside its TTNativeAdView.
 */
package com.bytedance.msdk.api.format;

import android.content.Context;
import android.widget.FrameLayout;

public class TTMediaView extends FrameLayout {
    public TTMediaView(Context context) {
        super(context);
    }
}
