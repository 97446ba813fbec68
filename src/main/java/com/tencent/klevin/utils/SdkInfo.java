package com.tencent.klevin.utils;

import android.content.Context;

import com.tencent.klevin.KlevinManager;

/**
 * Facts about the SDK and the device, as the ad server asks them.
 */
public final class SdkInfo {
    private SdkInfo() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getSdkVersion() {
        return KlevinManager.getVersion();
    }
}
