package com.tencent.klevin.base.http;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Per-request retries: a request given n retries is sent again up to n times while it fails to get a response.
 */
public final class HttpHelper {
    /**
     * Keyed by the Request object itself. Weak keys let an entry go once the request is no longer
     * held.
     */
    private static final Map<Request, Integer> RETRIES = Collections.synchronizedMap(new WeakHashMap<>());

    static final Interceptor RETRY_INTERCEPTOR = chain -> {
        Request request = chain.request();
        Integer retries = RETRIES.get(request);
        int left = retries == null ? 0 : retries;
        while (true) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                // Only IOExceptions are retried, not error statuses, and a canceled call is never
                // retried. Example: 2 retries allow up to 3 sends.
                if (left-- <= 0 || chain.call().isCanceled()) {
                    throw e;
                }
            }
        }
    };

    private HttpHelper() {
    }

    /** Sets how many times the request is retried when it fails; none when times is below 1. */
    public static void setRetry(Request request, int times) {
        if (times < 1) {
            RETRIES.remove(request);
        } else {
            RETRIES.put(request, times);
        }
    }
}
