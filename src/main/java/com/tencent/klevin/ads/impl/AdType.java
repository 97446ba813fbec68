/*
 * Lists the four ad kinds plus NONE_AD for unrecognised templates; toString returns the stored
 * lowercase label rather than the constant name.
 */
package com.tencent.klevin.ads.impl;

public enum AdType {
    SPLASH_AD(1, "splashAd"),
    REWARD_AD(2, "rewardAd"),
    INTERSTITIAL_AD(3, "interstitialAd"),
    NATIVE_AD(4, "nativeAd"),
    NONE_AD(-1, "none");
    private int code;
    private String name;

    AdType(int code, String name) {
        this.code = code;
        this.name = name;

    }

    @Override
    public String toString() {
        return this.name;
    }
}
