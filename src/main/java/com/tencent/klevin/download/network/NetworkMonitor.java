package com.tencent.klevin.download.network;

/**
 * The device's network, and who hears when it changes.
 */
public interface NetworkMonitor {
    /**
     * Called with the new type each time the type changes.
     */
    interface NetworkChangeListener {
        void onNetworkSwitch(NetworkType type);
    }

    NetworkType getNetworkType();

    /**
     * A listener hears later changes only; read getNetworkType() for the current one.
     */
    void addListener(NetworkChangeListener listener);
}
