/*
 * Builds the component set from a DownloadConfig and fills in defaults where the config leaves a
 * collaborator null. The buffer pool, network monitor, storage and restart policy are held for the
 * object's lifetime. The dispatcher is the process-wide singleton. Each getTimeoutPolicy call
 * builds a fresh Configurator, so every caller gets its own retry count and speed stats.
 */
package com.tencent.klevin.download.manager;

import android.content.Context;

import com.tencent.klevin.download.DownloadConfig;
import com.tencent.klevin.download.storage.DownloadStorage;
import com.tencent.klevin.download.storage.DownloadStorageImpl;
import com.tencent.klevin.download.network.DefaultHttpFactory;
import com.tencent.klevin.download.network.HttpFactory;
import com.tencent.klevin.download.network.NetworkMonitor;
import com.tencent.klevin.download.network.NetworkMonitorImpl;
import com.tencent.klevin.download.network.StorageHelper;
import com.tencent.klevin.download.util.Logger2;
import com.tencent.klevin.download.api.DownloadComponents;
import com.tencent.klevin.download.cache.BufferListener;
import com.tencent.klevin.download.cache.BufferPool;
import com.tencent.klevin.download.cache.WriterManager;

class DefaultDownloadComponents implements DownloadComponents {
    private final int maxRunning;
    private final int maxRetry;
    private final
    RestartPolicy restartPolicy;
    private WriterManager cache;
    private BufferListener listener;
    private final StorageHelper httpFactory;
    private NetworkMonitor networkMonitor;
    private final DownloadStorage storage;
    private final Context context;

    DefaultDownloadComponents(Context context, DownloadConfig config) {
        if (config.logger != null) {
            // A null logger leaves the current logger in place.
            Logger2.setLogger(config.logger);
        }
        this.cache = new BufferPool();
        this.maxRunning = config.maxRunning;
        this.maxRetry = config.maxRetry;
        // Config values win; a null restart policy falls back to RestartPolicyFactory.create().
        this.restartPolicy = null == config.restartPolicy ? RestartPolicyFactory.create() : config.restartPolicy;
        this.httpFactory = null == config.httpFactory ? new DefaultHttpFactory() : config.httpFactory;
        // The monitor is created before storage because the default storage is built on top of it.
        this.networkMonitor = new NetworkMonitorImpl(context);
        this.storage = config.storage != null ? config.storage : new DownloadStorageImpl(networkMonitor);
        // The listener has no default and may stay null; queryTask checks for that before using
        // it.
        this.listener = config.listener;
        this.context = context;
    }

    @Override
    public int getMaxRunning() {
        return maxRunning;
    }

    @Override
    public int getMaxRetry() {
        return maxRetry;
    }

    @Override
    public WriterManager getCache() {
        return cache;
    }

    @Override
    public BufferListener getListener() {
        return listener;
    }

    @Override
    public RestartPolicy getRestartPolicy() {
        return restartPolicy;
    }

    @Override
    public CallbackDispatcher getDispatcher() {
        return CallDispatcher.getInstance();
    }

    @Override
    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    @Override
    public HttpFactory getHttpFactory() {
        return httpFactory.getHttpFactory();
    }

    @Override
    public DownloadStorage getStorage() {
        return storage;
    }

    @Override
    public RetryPolicy getTimeoutPolicy() {
        // Nothing is cached here: each call returns a new policy with a zero retry count and the
        // default timeouts.
        return new Configurator();
    }
}
