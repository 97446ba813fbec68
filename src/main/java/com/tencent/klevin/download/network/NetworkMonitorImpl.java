/*
 * Works out the device's network type from ConnectivityManager's active network info and tells
 * listeners when that type changes. The constructor reads the type first, then registers a
 * receiver for connectivity broadcasts. On each broadcast the receiver reads the type again and
 * notifies listeners only when it differs from the last type it saw. A listener added later hears
 * only the changes that come after it is added.
 */
package com.tencent.klevin.download.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the network from ConnectivityManager, and tells the listeners when a connectivity broadcast changes it.
 */
public class NetworkMonitorImpl implements NetworkMonitor {
    private final Context context;
    /**
     * A copy-on-write list, so a listener added while the receiver is looping neither breaks that
     * loop nor is called by it.
     */
    private final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile NetworkType lastType;

    @SuppressWarnings("deprecation")
    public NetworkMonitorImpl(Context context) {
        this.context = context;
        // Read before the receiver is registered, so a broadcast that reports an unchanged state
        // reaches no listener.
        this.lastType = getNetworkType();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NetworkType type = getNetworkType();
                // Enum constants compare by identity. For example, WIFI followed by WIFI after a
                // reconnect notifies nobody, while WIFI followed by MOBILE calls each listener
                // once with MOBILE.
                if (type != lastType) {
                    lastType = type;
                    for (NetworkChangeListener listener : listeners) {
                        listener.onNetworkSwitch(type);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    @SuppressWarnings("deprecation")
    public NetworkType getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or a network that is not connected all
        // give NO_NETWORK.
        if (info == null || !info.isConnected()) {
            return NetworkType.NO_NETWORK;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                // Any connected type other than Wi-Fi or mobile maps to QUEEN.
                return NetworkType.QUEEN;
        }
    }

    @Override
    public void addListener(NetworkChangeListener listener) {
        listeners.add(listener);
    }
}
