package com.tencent.klevin.download.network;

/**
 * Makes the HTTP requests of the downloads, a new one each time.
 */
public interface StorageHelper {
    /**
     * Each call may give a different factory, so take it again for each request.
     */
    HttpFactory getHttpFactory();
}
