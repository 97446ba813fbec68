package com.tencent.klevin.ads.web;

import android.text.TextUtils;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.constant.AdConstants;
import com.tencent.klevin.base.f.ac;
import com.tencent.klevin.base.f.t;
import com.tencent.klevin.base.f.v;
import com.tencent.klevin.base.f.w;
import com.tencent.klevin.base.f.z;
import com.tencent.klevin.base.g.j;
import com.tencent.klevin.base.g.l;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.HttpUtils;
import com.tencent.klevin.utils.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fetches text resources with a ten-minute in-memory cache per URL and ETag revalidation. The HTTP
 * client is shared by all instances.
 */
public class ResourceLoader {

    private static volatile v httpClient;
    /**
     * Unbounded: entries are replaced per URL and never removed.
     */
    private Map<String, CacheEntry> cache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>());

    public void fetch(final String url, final CacheEntry fallback, final WebResourceCallback callback) {
        if (TextUtils.isEmpty(url)) {
            notifyError(callback, AdConstants.AD_RESOURCE_URL_INVALID.code,
                    AdConstants.AD_RESOURCE_URL_INVALID.message, null);
            return;
        }

        CacheEntry cacheEntry = getCachedEntry(url);
        // A fresh in-memory hit returns without any request and without calling onStart.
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

        z.a_2 requestBuilder = new z.a_2().a(url).a();
        // If-None-Match is sent only when both the caller's fallback and an in-memory entry have
        // content, so after a restart, with an empty map, a full download happens even when a
        // fallback exists.
        if (fallback != null && fallback.hasContent() && (cacheEntry != null && cacheEntry.hasContent())) {
            requestBuilder.a("If-None-Match", fallback.getEtag());
        }
        z request = requestBuilder.c();
        ensureHttpClient();
        // Asynchronous: the callbacks run on the client's thread, and onStart below may be called
        // after them.
        httpClient.a(request).a(new com.tencent.klevin.base.f.f() {
            @Override
            public void onFailure(com.tencent.klevin.base.f.e call, IOException e) {
                ARMLog.e("KLEVINSDK_web", "getResourceAsync failed, error: " + (e != null ? e.getMessage() : ""));
                notifyError(callback, AdConstants.AD_RESOURCE_DOWNLOAD_FAILED.code,
                        AdConstants.AD_RESOURCE_DOWNLOAD_FAILED.message,
                        e != null ? e.getMessage() : "");
            }

            @Override
            public void onResponse(com.tencent.klevin.base.f.e call, ac response) throws IOException {
                if (response == null) {
                    ARMLog.e("KLEVINSDK_web", "getResourceAsync response error");
                    notifyError(callback, AdConstants.AD_RESOURCE_RESPONSE_ERROR.code,
                            AdConstants.AD_RESOURCE_RESPONSE_ERROR.message, null);
                    return;
                }
                if (HttpURLConnection.HTTP_OK == response.c() && response.h() != null) {
                    ARMLog.d("KLEVINSDK_web", "get http resource content");
                    byte[] resourceData = response.h().e();
                    String contentType = HttpUtils.getHeader(response, "content-type");
                    String expectContentType = callback != null ? callback.getContentType() : null;
                    // The body is cached only when its content type matches the caller's exactly,
                    // ignoring case. A header such as "application/javascript; charset=utf-8"
                    // counts as a mismatch.
                    if (!TextUtils.isEmpty(expectContentType) && expectContentType.equalsIgnoreCase(contentType)) {
                        String etag = HttpUtils.getHeader(response, "etag");
                        // Decoded with the platform default charset.
                        String content = new String(resourceData);
                        long size = HttpUtils.getContentLength(response);
                        // When the length header is missing or zero, the size falls back to the
                        // character count, not the byte count.
                        if (size == 0) {
                            size = content.length();
                        }
                        CacheEntry cacheEntry = new CacheEntry(url, content, etag, size);
                        cacheEntry.setCachedTime(System.currentTimeMillis());
                        // Ten minutes: for example, caching at t=0 expires at t=600000 ms.
                        cacheEntry.setExpireTime(System.currentTimeMillis() + 600000L);
                        putCachedEntry(url, cacheEntry);
                        notifySuccess(cacheEntry, callback);
                        return;
                    } else {
                        ARMLog.e("KLEVINSDK_web", "getResourceAsync error response not match");
                        String extraMsg = "contentType: " + contentType + ", expect: " + expectContentType;
                        notifyError(callback, AdConstants.AD_RESOURCE_RESPONSE_NOT_MATCH.code,
                                AdConstants.AD_RESOURCE_RESPONSE_NOT_MATCH.message, extraMsg);
                    }
                } else if (HttpURLConnection.HTTP_NOT_MODIFIED == response.c()) {
                    ARMLog.d("KLEVINSDK_web", "http content not changed");
                    //noinspection ConstantConditions
                    CacheEntry cacheEntry = new CacheEntry(url, fallback.getContent(),
                            fallback.getEtag(), fallback.getSize());
                    cacheEntry.setCachedTime(System.currentTimeMillis());
                    cacheEntry.setExpireTime(System.currentTimeMillis() + 600000L);
                    putCachedEntry(url, cacheEntry);
                    notifyCacheHit(fallback, callback);
                } else {
                    ARMLog.e("KLEVINSDK_web", "getResourceAsync failed, status code: " + response.c());
                    notifyError(callback, response.c(), "status code error", null);
                }
                // Not reached after a successful 200, which returns early without closing the
                // response.
                HttpUtils.closeResponse(response);
            }
        });
        notifyStart(callback);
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
     * The null check is not synchronized, so two threads may each build a client and the last one
     * is kept.
     */
    private void ensureHttpClient() {
        if (httpClient == null) {
            v.a_2 builder;
            // Reuses the configuration of an existing shared client when there is one, adding the
            // gzip interceptor to it.
            v client = w.a;
            if (client != null) {
                builder = client.B();
            } else {
                builder = new v.a_2()
                        .a(10, TimeUnit.SECONDS)
                        .c(10, TimeUnit.SECONDS)
                        .b(30, TimeUnit.SECONDS)
                        .a(true);
            }
            builder.a(new GzipInterceptor());
            httpClient = builder.a();
        }
    }

    /**
     * Requests gzip itself and decompresses the body, removing Content-Encoding and using length
     * -1 because the decompressed size is unknown.
     */
    private static final class GzipInterceptor implements t {

        @Override
        public ac a(t.a_2 chain) throws IOException {
            z request = chain.a();
            z.a_2 reqBuilder = request.e();
            reqBuilder.a("Accept-Encoding", "gzip");

            ac response = chain.a(reqBuilder.c());
            ac.a_2 resBuilder = response.i().a(request);

            if ("gzip".equalsIgnoreCase(HttpUtils.getHeader(response, "Content-Encoding"))
                    && com.tencent.klevin.base.f.a.c.e
                    .d(response)) {

                j responseBody = new j(response.h().c());
                resBuilder.a(response.g().c().b("Content-Encoding").a());
                String contentType = response.a("Content-Type");
                resBuilder.a(new com.tencent.klevin.base.f.a.c.h(contentType, -1L, l
                        .a(responseBody)));
            }
            return resBuilder.a();
        }
    }

    public interface WebResourceCallback {
        String getContentType();

        void onStart();

        void onSuccess(CacheEntry entry);

        void onError(int errorCode, String errorMsg, String extraMsg);

        void onCacheHit(CacheEntry entry);
    }
}
