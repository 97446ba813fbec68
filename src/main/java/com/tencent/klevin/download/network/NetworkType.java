package com.tencent.klevin.download.network;

/**
 * The device's network as the engine sees it; QUEEN is a network that is neither Wi-Fi nor mobile (such as
 * Ethernet), treated as Wi-Fi.
 */
public enum NetworkType {
    /**
     * NO_NETWORK also covers a network that is not yet connected.
     */
    NO_NETWORK, MOBILE, WIFI, QUEEN
}
