/*
 * Declares the collaborators a download engine takes from one place: running and retry limits, the
 * buffer manager and listener, restart policy, callback dispatcher, network monitor, HTTP factory,
 * storage and a timeout policy.
 */
package com.tencent.klevin.download.api;

import com.tencent.klevin.download.storage.DownloadStorage;
import com.tencent.klevin.download.network.HttpFactory;
import com.tencent.klevin.download.network.NetworkMonitor;
import com.tencent.klevin.download.cache.BufferListener;
import com.tencent.klevin.download.cache.WriterManager;
import com.tencent.klevin.download.manager.CallbackDispatcher;
import com.tencent.klevin.download.manager.RetryPolicy;
import com.tencent.klevin.download.manager.RestartPolicy;

/**
 * 下载组件路由器
 */
public interface DownloadComponents {

    int getMaxRunning();

    int getMaxRetry();

    WriterManager getCache();

    BufferListener getListener();

    RestartPolicy getRestartPolicy();

    CallbackDispatcher getDispatcher();

    NetworkMonitor getNetworkMonitor();

    HttpFactory getHttpFactory();

    DownloadStorage getStorage();

    /**
     * Returns a RetryPolicy, the type that carries the read and connect timeouts along with the
     * retry decisions.
     */
    RetryPolicy getTimeoutPolicy();
}
