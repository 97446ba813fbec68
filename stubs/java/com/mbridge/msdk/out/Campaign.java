/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): one ad campaign, made from
 * the request: a unit whose id starts with "web" serves a link ("Learn more"), any other an app to install.
 */
package com.mbridge.msdk.out;

public class Campaign {
    private final String appName;
    private final String appDesc;
    private final String packageName;
    private final String adCall;
    private final String iconUrl;
    private final String imageUrl;
    private final String clickUrl;

    Campaign(String unitId, int index) {
        appName = "App " + unitId + "-" + index;
        appDesc = "Campaign " + index + " of unit " + unitId;
        packageName = "com.example.unit" + Math.abs(unitId.hashCode()) + ".app" + index;
        adCall = unitId.startsWith("web") ? "Learn more" : "install";
        iconUrl = "https://cdn.example.com/" + unitId + "/" + index + "/icon.png";
        imageUrl = "https://cdn.example.com/" + unitId + "/" + index + "/image.jpg";
        clickUrl = "https://landing.example.com/" + unitId + "/" + index;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAdCall() {
        return adCall;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    String getClickUrl() {
        return clickUrl;
    }

    /**
     * This stub always gives 4.5; the SDK's campaign gives the rating that came with its ad.
     */
    public double getRating() {
        return 4.5;
    }

    /** No AdChoice size is given: 0 keeps the badge's own. */
    public int getAdchoiceSizeHeight() {
        return 0;
    }

    public int getAdchoiceSizeWidth() {
        return 0;
    }
}
