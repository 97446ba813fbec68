package com.tencent.klevin.download.network;

/**
 * Makes plain HttpURLConnection requests.
 */
public class DefaultHttpFactory implements HttpFactory {
    @Override
    public HttpRequest createRequest() {
        return new HttpRequest();
    }
}
