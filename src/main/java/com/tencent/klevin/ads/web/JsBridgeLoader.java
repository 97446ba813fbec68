/*
 * Downloads the JavaScript bridge script from the URL in the strategy config and keeps the latest
 * copy in memory and in a JSON file under the storage directory's template folder. preloadJsBridge
 * starts a fetch, deferred to the main queue's idle time when called on the main thread.
 * loadJsBridge hands the persisted copy to ResourceLoader as the fallback for conditional
 * requests. LoadCallback receives the result, clears the loading flag, saves the new copy and
 * reports download events. The single instance from getInstance holds the flag and the cached
 * record these steps share.
 */
package com.tencent.klevin.ads.web;

import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.ReportParams;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeLoader {

    /**
     * Set while a fetch is in flight so a second loadJsBridge call fails at once instead of
     * starting a parallel download. onError, onSuccess and onCacheHit reset it, possibly from the
     * HTTP client's thread, which is why it is volatile.
     */
    private volatile boolean loading = false;
    /**
     * Set only by saveCache, so it stays null until a downloaded record with content and ETag has
     * passed saveCache's checks in this process.
     */
    private JsBridgeInfo cachedInfo;
    /**
     * One loader per instance, so its in-memory URL map survives across preloads.
     */
    private ResourceLoader loader;

    private JsBridgeLoader() {
        loader = new ResourceLoader();
    }

    public static JsBridgeLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * builds INSTANCE only once.
     */
    private static final class InstanceHolder {

        private static final JsBridgeLoader INSTANCE = new JsBridgeLoader();
    }

    /**
     * 预加载JsBridge
     */
    public void preloadJsBridge() {
        String url = AdStrategyConfig.getInstance().getJsBridgeUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ARMLog.d("KLEVINSDK_web", "preloadJsBridge");
        // On the main thread the load waits until the main message queue is idle, so it runs after
        // pending messages. On any other thread it starts right away.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    // The log reads the URL from config again, but the load uses the url captured
                    // when the handler was scheduled.
                    ARMLog.d("KLEVINSDK_web", "preloadJsBridge start, url: "
                            + AdStrategyConfig.getInstance().getJsBridgeUrl());
                    loadJsBridge(url, null);
                    // Returning false removes the idle handler after its first run, so each call
                    // schedules one load.
                    return false;
                }
            });
        } else {
            loadJsBridge(url, null);
        }
    }



    /**
     * Synchronized together with the loading check, so two callers cannot both see loading as
     * false and both fetch. A call made while a fetch is in flight gets onFailure and is not
     * queued.
     */
    private synchronized void loadJsBridge(final String url, final JsBridgeCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        if (loading) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        loading = true;
        // The previously saved record becomes the fallback whose content and ETag ResourceLoader
        // reuses when the server answers 304.
        CacheEntry cacheEntry = toCacheEntry(getCachedInfo());
        loader.fetch(url, cacheEntry, new LoadCallback(url, callback));
    }

    /**
     * Creates the template directory on demand. Returns null when no storage directory exists;
     * saving then fails, and reading falls back to the in-memory copy only.
     */
    private File getCacheFile() {
        File dir = KlevinSdk.getInstance().getStorageDir();
        File cacheFile = null;
        if (dir != null) {
            File templateDir = new File(dir, "template");
            if (!templateDir.exists()) {
                templateDir.mkdirs();
            }
            cacheFile = new File(templateDir, ".jsbridge.json");
        }
        return cacheFile;
    }

    /**
     * Records missing content or ETag are rejected before memory or disk is touched. The memory
     * copy is replaced before the write, so a failed write still leaves this process using the new
     * content.
     */
    private synchronized boolean saveCache(JsBridgeInfo info, File file) {
        if (info == null || file == null
                || TextUtils.isEmpty(info.content)
                || TextUtils.isEmpty(info.etag)) {
            return false;
        }
        cachedInfo = info;
        JSONObject jsonObject = toJson(info);
        if (jsonObject == null) {
            return false;
        }
        // The JSON text is turned into bytes with String.getBytes(), which uses the platform
        // default charset.
        return FileUtils.writeFile(jsonObject.toString().getBytes(), file, false);
    }

    /**
     * Missing keys come back as empty strings or 0 through optString and optLong, so only empty
     * input or malformed JSON yields null.
     */
    private JsBridgeInfo parseInfo(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        JsBridgeInfo info = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String url = jsonObject.optString("url");
            String content = jsonObject.optString("content");
            String etag = jsonObject.optString("etag");
            long size = jsonObject.optLong("size");
            info = new JsBridgeInfo(url, content, etag, size);
        } catch (JSONException e) {
            e.printStackTrace();
            ARMLog.w("KLEVINSDK_web", "parseJsBridgeInfoJson failed, JSONException: " + e.getMessage());
        }
        return info;
    }

    private JSONObject toJson(JsBridgeInfo info) {
        if (info == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", info.url);
            jsonObject.put("content", info.getContent());
            jsonObject.put("etag", info.etag);
            jsonObject.put("size", info.size);
        } catch (JSONException e) {
            e.printStackTrace();
            ARMLog.w("KLEVINSDK_web", "convertJsBridgeInfo2Json failed, JSONException: "
                    + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Prefers the in-memory record when it has content. Otherwise it parses the file on every call
     * without keeping the result in memory, and returns null when neither source exists.
     */
    public synchronized JsBridgeInfo getCachedInfo() {
        if (cachedInfo != null && cachedInfo.hasContent()) {
            return cachedInfo;
        }
        File cacheFile = getCacheFile();
        if (cacheFile != null && cacheFile.exists()) {
            JsBridgeInfo info = parseInfo(FileUtils.readFile(cacheFile));
            return info;
        }
        return null;
    }

    /**********
     * 转化
     *********/
    private static CacheEntry toCacheEntry(JsBridgeInfo info) {
        if (info == null) {
            return null;
        }
        return new CacheEntry(info.getUrl(), info.getContent(), info.getEtag(), info.getSize());
    }

    private static JsBridgeInfo toInfo(CacheEntry entry) {
        if (entry == null) {
            return null;
        }
        return new JsBridgeInfo(entry.getUrl(), entry.getContent(), entry.getEtag(), entry.getSize());
    }

    /**
     * Persisted form of the bridge script: its source URL, script text, ETag and size as reported
     * by the download.
     */
    public static final class JsBridgeInfo {

        private String url;
        private String content;
        private String etag;
        private long size;

        private JsBridgeInfo(String url, String content, String etag, long size) {
            this.url = url;
            this.content = content;
            this.etag = etag;
            this.size = size;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        private String getEtag() {
            return etag;
        }

        public long getSize() {
            return size;
        }

        public boolean hasContent() {
            return !TextUtils.isEmpty(content);
        }
    }

    public interface JsBridgeCallback {

        void onSuccess(String content);

        void onFailure();
    }

    /**
     * Handles ResourceLoader's outcome for one loadJsBridge call and passes it on to the optional
     * JsBridgeCallback, the file cache and event reports.
     */
    private class LoadCallback implements ResourceLoader.WebResourceCallback {

        /**
         * Set in onStart; onSuccess subtracts it to get the request time, e.g. a start at 1000 ms
         * and an end at 1350 ms gives 350.
         */
        private long startTime = 0L;
        private String url;
        private JsBridgeCallback callback;

        private LoadCallback(String url, JsBridgeCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public String getContentType() {
            // ResourceLoader caches a 200 response only when its media type equals this value, so
            // a server answering with text/javascript ends in a mismatch error.
            return "application/javascript";
        }

        @Override
        public void onStart() {
            startTime = System.currentTimeMillis();
            ReportParams params = ReportParams.create().put("material_url", url);
            EventReporter.report("WebDownload",
                    "",
                    "web_download_request",
                    0,
                    "",
                    params.toString(),
                    0,
                    "",
                    "start",
                    null,
                    0);
        }

        @Override
        public void onError(int errorCode, String errorMsg, String extraMsg) {
            // The flag is cleared before notifying, so a load started from within the failure
            // callback is not rejected as still loading.
            loading = false;
            if (callback != null) {
                callback.onFailure();
            }
            ReportParams params = ReportParams.create().put("material_url", url);
            if (extraMsg != null) {
                params.put("extra_msg", extraMsg);
            }
            EventReporter.report("WebDownload",
                    "",
                    "web_download_fail",
                    errorCode,
                    errorMsg,
                    params.toString(),
                    0,
                    "",
                    "error",
                    null,
                    0);
        }


        @Override
        public void onSuccess(CacheEntry entry) {
            loading = false;
            int reqTime = (int) (System.currentTimeMillis() - startTime);
            // The caller gets the script before it is saved, so a save failure never changes what
            // the callback receives.
            if (callback != null && entry.getContent() != null) {
                callback.onSuccess(entry.getContent());
            }
            JsBridgeInfo info = toInfo(entry);
            File cacheFile = getCacheFile();
            // A failed save only logs; saveCache may still have replaced the in-memory copy.
            if (!saveCache(info, cacheFile)) {
                ARMLog.d("KLEVINSDK_web", "cache js bridge failed");
            }

            JSONObject extra = new JSONObject();
            try {
                extra.put("material_url", url);
                extra.put("material_size", entry.getSize());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventReporter.report("WebDownload",
                    "",
                    "web_download_success",
                    0,
                    "",
                    extra.toString(),
                    0,
                    "",
                    "success",
                    null,
                    reqTime);
        }


        @Override
        public void onCacheHit(CacheEntry entry) {
            loading = false;
            if (callback != null) {
                callback.onSuccess(entry.getContent());
            }
        }
    }

}
