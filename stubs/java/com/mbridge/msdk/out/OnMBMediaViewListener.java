/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): a media view's events.
 */
package com.mbridge.msdk.out;

public interface OnMBMediaViewListener {
    void onVideoAdClicked(Campaign campaign);

    void onVideoStart();

    void onFinishRedirection(Campaign campaign, String url);

    void onRedirectionFailed(Campaign campaign, String url);

    void onStartRedirection(Campaign campaign, String url);

    void onEnterFullscreen();

    void onExitFullscreen();
}
