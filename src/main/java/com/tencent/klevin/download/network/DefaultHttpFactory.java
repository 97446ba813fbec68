/*
 * Hands out a new HttpFactory on each call, so requests share no state.
 */
package com.tencent.klevin.download.network;

/**
 * Makes plain HttpURLConnection requests.
 */
public class DefaultHttpFactory implements StorageHelper {
    @Override
    public HttpFactory getHttpFactory() {
        return new HttpFactory();
    }
}
