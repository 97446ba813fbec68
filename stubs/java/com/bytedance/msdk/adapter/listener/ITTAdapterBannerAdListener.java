/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): the host's listener
 * for the events of a banner it has loaded.
 */
package com.bytedance.msdk.adapter.listener;

public interface ITTAdapterBannerAdListener {
    void onAdShow();

    void onAdClicked();

    void onAdLeftApplication();

    void onAdClosed();
}
