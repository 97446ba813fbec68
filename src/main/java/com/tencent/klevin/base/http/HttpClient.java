package com.tencent.klevin.base.http;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Holds the one OkHttpClient that the SDK's requests share, with the retries that HttpHelper sets.
 */
public final class HttpClient {
    /**
     * Connect waits up to 10 s and each read up to 15 s. The retry interceptor wraps the whole
     * call, so each new send gets these limits again.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(HttpHelper.RETRY_INTERCEPTOR)
            .build();

    private HttpClient() {
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    public static Call newCall(Request request) {
        return CLIENT.newCall(request);
    }
}
