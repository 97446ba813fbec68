/*
 * Fetches a text resource over HTTP through one shared OkHttp client and reports the outcome to a
 * WebResourceCallback. A fresh entry in this instance's in-memory map is returned without any
 * request. Otherwise, when the network is up, the request is sent asynchronously through a gzip
 * interceptor, with an If-None-Match header under the conditions below. A 200 with the expected
 * media type is stored for ten minutes and passed to onSuccess. A 304 stores the fallback and
 * passes it to onCacheHit, and every other outcome ends in onError.
 */
package com.tencent.klevin.ads.web;

import android.text.TextUtils;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.HttpUtils;
import com.tencent.klevin.utils.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.internal.http.RealResponseBody;
import okio.GzipSource;
import okio.Okio;

public class ResourceLoader {

    /**
     * Built once by ensureHttpClient and shared by every loader; volatile so a client built on one
     * thread is seen by the others.
     */
    private static volatile OkHttpClient httpClient;
    /**
     * Maps each URL to its last good entry. The synchronized wrapper lets the HTTP callback thread
     * write while callers read. Entries are never removed, only replaced by a later response for
     * the same URL.
     */
    private Map<String, CacheEntry> cache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>());

    public void fetch(final String url, final CacheEntry fallback, final WebResourceCallback callback) {
        if (TextUtils.isEmpty(url)) {
            notifyError(callback, AdConstants.AD_RESOURCE_URL_INVALID.code,
                    AdConstants.AD_RESOURCE_URL_INVALID.message, null);
            return;
        }

        CacheEntry cacheEntry = getCachedEntry(url);
        // Entries stored by this class always expire 600000 ms (ten minutes) after they were
        // cached, so a repeat fetch within that window makes no request.
        if (cacheEntry != null && cacheEntry.hasContent() && !cacheEntry.isExpired()) {
            // 直接使用本地缓存
            ARMLog.d("KLEVINSDK_web", "getResourceAsync local cache valid");
            notifyCacheHit(cacheEntry, callback);
            return;
        } else if (!NetworkUtils.isNetworkAvailable(KlevinSdk.getInstance().getContext())) {
            //网络未连接
            ARMLog.d("KLEVINSDK_web", "getResourceAsync failed, network not available");
            notifyError(callback, AdConstants.SDK_NETWORK_NOTREACHABLE.code,
                    AdConstants.SDK_NETWORK_NOTREACHABLE.message, null);
            return;
        }

        Request.Builder requestBuilder = new Request.Builder().url(url).get();
        // The ETag is sent only when the fallback has content and this loader's map already holds
        // an entry with content. The first request for a URL in a process is therefore
        // unconditional, even when a saved copy exists.
        if (fallback != null && fallback.hasContent() && (cacheEntry != null && cacheEntry.hasContent())) {
            requestBuilder.header("If-None-Match", fallback.getEtag());
        }
        Request request = requestBuilder.build();
        ensureHttpClient();
        // onStart comes before the request, as the callbacks run on the client's thread.
        notifyStart(callback);
        // fetch returns before the network outcome is known; only the empty-URL, cache-hit and
        // no-network paths above notify synchronously on the caller's thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ARMLog.e("KLEVINSDK_web", "getResourceAsync failed, error: " + (e != null ? e.getMessage() : ""));
                // OkHttp reports connection failures, timeouts and cancellation here; the
                // exception message travels as extraMsg.
                notifyError(callback, AdConstants.AD_RESOURCE_DOWNLOAD_FAILED.code,
                        AdConstants.AD_RESOURCE_DOWNLOAD_FAILED.message,
                        e != null ? e.getMessage() : "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null) {
                    ARMLog.e("KLEVINSDK_web", "getResourceAsync response error");
                    notifyError(callback, AdConstants.AD_RESOURCE_RESPONSE_ERROR.code,
                            AdConstants.AD_RESOURCE_RESPONSE_ERROR.message, null);
                    return;
                }
                if (HttpURLConnection.HTTP_OK == response.code() && response.body() != null) {
                    ARMLog.d("KLEVINSDK_web", "get http resource content");
                    // bytes() reads the whole body into memory, already unzipped by
                    // GzipInterceptor when the server sent gzip.
                    byte[] resourceData = response.body().bytes();
                    String contentType = HttpUtils.getHeader(response, "content-type");
                    String expectContentType = callback != null ? callback.getContentType() : null;
                    // The body is cached only when its media type matches the caller's, ignoring
                    // case and parameters, so "application/javascript; charset=utf-8" matches.
                    if (!TextUtils.isEmpty(expectContentType) && contentType != null
                            && expectContentType.equalsIgnoreCase(contentType.split(";")[0].trim())) {
                        String etag = HttpUtils.getHeader(response, "etag");
                        // Decoded with the platform default charset, whatever charset the
                        // Content-Type names.
                        String content = new String(resourceData);
                        long size = HttpUtils.getContentLength(response);
                        // A reported size of 0 is replaced by the character count, e.g. a
                        // 2048-character script gets size 2048, counted in chars, not bytes.
                        if (size == 0) {
                            size = content.length();
                        }
                        CacheEntry cacheEntry = new CacheEntry(url, content, etag, size);
                        cacheEntry.setCachedTime(System.currentTimeMillis());
                        cacheEntry.setExpireTime(System.currentTimeMillis() + 600000L);
                        putCachedEntry(url, cacheEntry);
                        notifySuccess(cacheEntry, callback);
                        return;
                    } else {
                        // Reached for a 200 whose media type differs or is missing, or when the
                        // callback expects none; nothing is cached.
                        ARMLog.e("KLEVINSDK_web", "getResourceAsync error response not match");
                        String extraMsg = "contentType: " + contentType + ", expect: " + expectContentType;
                        notifyError(callback, AdConstants.AD_RESOURCE_RESPONSE_NOT_MATCH.code,
                                AdConstants.AD_RESOURCE_RESPONSE_NOT_MATCH.message, extraMsg);
                    }
                } else if (HttpURLConnection.HTTP_NOT_MODIFIED == response.code()) {
                    // The server confirmed that the saved copy is current: a copy of it enters the
                    // map with a new ten-minute expiry, and the fallback object itself goes to
                    // onCacheHit.
                    ARMLog.d("KLEVINSDK_web", "http content not changed");
                    //noinspection ConstantConditions
                    CacheEntry cacheEntry = new CacheEntry(url, fallback.getContent(),
                            fallback.getEtag(), fallback.getSize());
                    cacheEntry.setCachedTime(System.currentTimeMillis());
                    cacheEntry.setExpireTime(System.currentTimeMillis() + 600000L);
                    putCachedEntry(url, cacheEntry);
                    notifyCacheHit(fallback, callback);
                } else {
                    ARMLog.e("KLEVINSDK_web", "getResourceAsync failed, status code: " + response.code());
                    // Any other status, such as 404 or 500, is passed on with the HTTP code itself
                    // as the error code.
                    notifyError(callback, response.code(), "status code error", null);
                }
                // Reached after the mismatch, 304 and other-status branches; the successful 200
                // path returns before this line.
                HttpUtils.closeResponse(response);
            }
        });
    }


    private CacheEntry getCachedEntry(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (cache.containsKey(url)) {
            return cache.get(url);
        }
        return null;
    }

    private void putCachedEntry(String url, CacheEntry cacheEntry) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        cache.put(url, cacheEntry);
    }

    private void notifyStart(final WebResourceCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
    }

    private void notifyError(final WebResourceCallback callback, final int errorCode,
                             final String errorMsg, final String extraMsg) {
        if (callback != null) {
            callback.onError(errorCode, errorMsg, extraMsg);
        }
    }

    private void notifySuccess(final CacheEntry entry, final WebResourceCallback callback) {
        if (callback != null) {
            callback.onSuccess(entry);
        }
    }

    private void notifyCacheHit(final CacheEntry entry, final WebResourceCallback callback) {
        if (callback != null) {
            callback.onCacheHit(entry);
        }
    }

    /**
     * Starts from the SDK's shared client when one exists, so its settings carry over. Otherwise
     * it builds one with 10 s connect and write timeouts and a 30 s read timeout. The gzip
     * interceptor is added in both cases.
     */
    private void ensureHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder;
            OkHttpClient client = HttpClient.getClient();
            if (client != null) {
                builder = client.newBuilder();
            } else {
                builder = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true);
            }
            builder.addInterceptor(new GzipInterceptor());
            httpClient = builder.build();
        }
    }

    /**
     * Because it sets Accept-Encoding itself, OkHttp's transparent decompression does not apply,
     * so this interceptor unzips gzip bodies on its own.
     */
    private static final class GzipInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder reqBuilder = request.newBuilder();
            reqBuilder.header("Accept-Encoding", "gzip");

            Response response = chain.proceed(reqBuilder.build());
            // The rebuilt response refers to the caller's original request, without the added
            // header.
            Response.Builder resBuilder = response.newBuilder().request(request);

            if ("gzip".equalsIgnoreCase(HttpUtils.getHeader(response, "Content-Encoding"))
                    && HttpHeaders.hasBody(response)) {

                GzipSource responseBody = new GzipSource(response.body().source());
                // Content-Encoding is removed so later code does not unzip again, and the body
                // length is given as -1 because the unzipped size is unknown.
                resBuilder.headers(response.headers().newBuilder().removeAll("Content-Encoding").build());
                String contentType = response.header("Content-Type");
                resBuilder.body(new RealResponseBody(contentType, -1L, Okio
                        .buffer(responseBody)));
            }
            return resBuilder.build();
        }
    }

    /**
     * A fetch reports at most one of onSuccess, onError or onCacheHit, and onStart precedes it
     * only when a network request is actually sent.
     */
    public interface WebResourceCallback {
        String getContentType();

        void onStart();

        void onSuccess(CacheEntry entry);

        void onError(int errorCode, String errorMsg, String extraMsg);

        void onCacheHit(CacheEntry entry);
    }
}
