/*
 * Translates a numeric ad template into an ad type, a template group code or a type label, sending
 * any unrecognised template to a default instead of failing. fromTemplate gives the type that
 * BaseAd compares with the request's type. getTemplateCode lets RewardAdImpl tell templates 301
 * and 302 apart from 102 and 103, which share one ad type.
 */
package com.tencent.klevin.ads.impl;

public class AdTypeMapper {
    /**
     * The long is narrowed to int before the switch, so only its low 32 bits are matched; an
     * unknown template gives NONE_AD, never null.
     */
    public static AdType fromTemplate(long template) {
        switch ((int) template) {
            case 201:
            case 202:
                return AdType.NATIVE_AD;
            case 100:
            case 101:
                return AdType.SPLASH_AD;
            case 104:
            case 105:
                return AdType.INTERSTITIAL_AD;
            case 102:
            case 103:
            case 301:
            case 302:
                return AdType.REWARD_AD;
            default:
                return AdType.NONE_AD;
        }
    }

    /**
     * Groups templates as fromTemplate does, except reward templates split in two: 102 and 103
     * give 10002, 301 and 302 give 10005, and anything unknown gives 10000.
     */
    public static int getTemplateCode(long template) {
        switch ((int) template) {
            case 100:
            case 101:
                return 10001;
            case 104:
            case 105:
                return 10003;
            case 201:
            case 202:
                return 10004;
            case 102:
            case 103:
                return 10002;
            case 301:
            case 302:
                return 10005;
            default:
                return 10000;
        }
    }

    public static String getAdTypeName(AdType adType) {
        switch (adType) {
            case SPLASH_AD:
                return "NewSplashAD";
            case NATIVE_AD:
                return "NativeAD";
            case INTERSTITIAL_AD:
                return "InterstitialAD";
            case REWARD_AD:
                return "EncourageAD";
            default:
                return "";
        }
    }

    /**
     * Gives the same labels as getAdTypeName but starts from a template; for example template 103
     * maps to REWARD_AD and so to EncourageAD, and an unknown template gives the empty string.
     */
    public static String getAdTypeNameFromTemplate(long template) {
        AdType adType = fromTemplate(template);
        switch (adType) {
            case SPLASH_AD:
                return "NewSplashAD";
            case NATIVE_AD:
                return "NativeAD";
            case INTERSTITIAL_AD:
                return "InterstitialAD";
            case REWARD_AD:
                return "EncourageAD";
            default:
                return "";
        }
    }
}
