package com.tencent.klevin.utils;

import com.tencent.klevin.KlevinManager;

/**
 * Facts about the SDK and the device, as the ad server asks them.
 */
public final class SdkInfo {
    private SdkInfo() {
    }

    public static String getSdkVersion() {
        return KlevinManager.getVersion();
    }
}
