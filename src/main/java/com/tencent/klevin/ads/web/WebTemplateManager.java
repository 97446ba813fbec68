/*
 * Supplies HTML templates for web ads from four sources: content carried by the AdInfo, an
 * in-memory map keyed by URL, the database, and a network fetch through ResourceLoader.
 * loadWebTemplate and loadEndcardTemplate use inline content first and otherwise call
 * loadTemplate. That method checks memory and then, on a TaskExecutor task, the database, caching
 * any hit. downloadTemplate is the only path to the network; its callback hands the content to the
 * listener, then stores a Base64-encoded copy in the database, caches the plain copy and reports
 * download events. A new download takes the id of any template already stored for the same URL
 * before it is saved.
 */
package com.tencent.klevin.ads.web;

import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.db.AdDatabase;
import com.tencent.klevin.ads.db.WebTemplate;
import com.tencent.klevin.ads.db.WebTemplateDao;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.ReportParams;
import com.tencent.klevin.utils.TaskExecutor;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTemplateManager {
    /**
     * Maps URL to decoded template; the synchronized wrapper lets background tasks write while
     * other threads read.
     */
    private Map<String, WebTemplate> templateCache;
    private ResourceLoader webLoader;

    private WebTemplateManager() {
        templateCache = Collections.synchronizedMap(new LinkedHashMap<String, WebTemplate>());
        webLoader = new ResourceLoader();
    }

    public static WebTemplateManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void downloadTemplate(String templateUrl, String requestId, Sspservice.Position position, TemplateLoadListener listener) {
        // An empty URL fails at once without starting a fetch.
        if (TextUtils.isEmpty(templateUrl)) {
            WebTemplateManager.notifyFailure(listener);
            return;
        }
        ResourceLoader.WebResourceCallback callback =
                new TemplateDownloadCallback(templateUrl, requestId, position, listener);
        webLoader.fetch(templateUrl, null, callback);
    }

    private static void notifySuccess(String content, TemplateLoadListener listener) {
        if (listener != null) {
            listener.onSuccess(content);
        }
    }

    private static void notifyFailure(TemplateLoadListener listener) {
        if (listener != null) {
            listener.onFailure();
        }
    }

    /**
     * Returns the cached template or null; entries are added only by cacheTemplate, so each had
     * non-empty content when stored.
     */
    private WebTemplate getCachedTemplate(String url) {
        if (!templateCache.containsKey(url)) {
            return null;
        }
        return templateCache.get(url);
    }

    private WebTemplate getTemplateFromDb(String url) {
        // Rows hold Base64 text, so the result is decoded before use; the result is null when
        // there is no database, no DAO or no row.
        AdDatabase adDatabase = AdDatabase.getInstance(KlevinSdk.getInstance().getContext());
        if (adDatabase != null) {
            WebTemplateDao templateDao = adDatabase.getWebTemplateDao();
            if (templateDao != null) {
                WebTemplate webTemplate = templateDao.getByUrl(url);
                return decodeTemplate(webTemplate);
            }
        }
        return null;
    }

    public String getTemplateContent(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Reads only memory, never the database or network, so this returns null until a load or
        // download has cached the URL.
        if (templateCache.containsKey(url)) {
            WebTemplate template = templateCache.get(url);
            if (template != null) {
                return template.getContent();
            }

        }
        return null;
    }

    public void loadTemplate(final String url, final TemplateLoadListener listener) {
        if (TextUtils.isEmpty(url)) {
            notifyFailure(listener);
            return;
        }
        // A memory hit calls the listener at once on the caller's thread; otherwise the listener
        // runs later on the executor thread.
        WebTemplate template = getCachedTemplate(url);
        if (template != null && !TextUtils.isEmpty(template.getContent())) {
            notifySuccess(template.getContent(), listener);
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The database is the last source here; a miss reports failure and does not
                    // start a download.
                    WebTemplate template = getTemplateFromDb(url);
                    if (template != null && !TextUtils.isEmpty(template.getContent())) {
                        // Caching the hit lets the next loadTemplate for this URL answer
                        // synchronously.
                        cacheTemplate(template);
                        notifySuccess(template.getContent(), listener);
                    } else {
                        notifyFailure(listener);
                    }
                } catch (Throwable t) {
                    // Any error, including invalid Base64 from decodeTemplate, is reported and
                    // turned into onFailure so the listener hears of it.
                    KlevinManager.reportException(t);
                    notifyFailure(listener);
                }
            }
        });
    }

    public void loadWebTemplate(AdInfo adInfo, TemplateLoadListener listener) {
        if (adInfo == null) {
            notifyFailure(listener);
            return;
        }
        String templateContent = adInfo.getWebTemplate();
        // Inline content wins over the URL; on this path the listener is called directly, so it
        // must not be null.
        if (!TextUtils.isEmpty(templateContent)) {
            listener.onSuccess(templateContent);
            return;
        }

        // loadTemplate from url
        String webTemplateUrl = adInfo.getWebTemplateUrl();
        loadTemplate(webTemplateUrl, listener);
    }

    public void loadEndcardTemplate(AdInfo adInfo, TemplateLoadListener listener) {
        if (adInfo == null) {
            notifyFailure(listener);
            return;
        }

        String templateContent = adInfo.getEndcardTemplate();
        // Same order as loadWebTemplate: inline end-card content first, then the cache and
        // database by URL.
        if (!TextUtils.isEmpty(templateContent)) {
            listener.onSuccess(templateContent);
            return;
        }

        String endcardTemplateUrl = adInfo.getEndcardTemplateUrl();
        loadTemplate(endcardTemplateUrl, listener);
    }

    private void cacheTemplate(WebTemplate template) {
        // Templates with empty content are never cached, which keeps every getCachedTemplate hit
        // usable.
        if (template == null || TextUtils.isEmpty(template.getContent())) {
            return;
        }
        // Keyed by the template's own URL, which for downloads is the URL of the CacheEntry.
        templateCache.put(template.getUrl(), template);
    }

    /**
     * The version is the template's row id: a cached id other than -1 first, then the stored row's
     * id, else -1 when the URL is empty or unknown.
     */
    private int getTemplateVersion(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        WebTemplate webTemplate = getCachedTemplate(url);
        if (webTemplate != null && webTemplate.getId() != -1) {
            return webTemplate.getId();
        }
        WebTemplate template = getTemplateFromDb(url);
        if (template != null) {
            return template.getId();
        }
        return -1;
    }

    private void saveTemplateToDb(WebTemplate template) {
        if (template == null) {
            return;
        }
        AdDatabase adDatabase = AdDatabase.getInstance(KlevinSdk.getInstance().getContext());
        if (adDatabase != null) {
            WebTemplateDao templateDao = adDatabase.getWebTemplateDao();
            if (templateDao != null) {
                // The database gets a Base64 copy, while the original keeps plain text for the
                // memory cache.
                WebTemplate base64Tmp = encodeTemplate(template);
                templateDao.save(base64Tmp);
                if (base64Tmp != null && base64Tmp.getId() != -1) { // update id.
                    template.setId(base64Tmp.getId());
                }
            }
        }
    }

    /**
     * For content "hi" the UTF-8 bytes encode to "aGk=" plus the line break Base64.DEFAULT
     * appends; a null template or null content gives null.
     */
    private static WebTemplate encodeTemplate(WebTemplate webTemplateInfo) {
        if (webTemplateInfo == null || webTemplateInfo.getContent() == null) {
            return null;
        }

        try {
            String content = webTemplateInfo.getContent();
            byte[] bytes = content.getBytes("UTF-8");
            String base64Content = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
            return new WebTemplate(webTemplateInfo.getId(), webTemplateInfo.getUrl(), base64Content,
                    webTemplateInfo.getEtag(), webTemplateInfo.getContentSize());
        } catch (UnsupportedEncodingException e) {
            ARMLog.e("KLEVINSDK_webAd", "newBase64WebTemplateInfo failed, UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private static WebTemplate decodeTemplate(WebTemplate webTemplateInfo) {
        if (webTemplateInfo == null || webTemplateInfo.getContent() == null) {
            return null;
        }
        try {
            // Base64.DEFAULT decoding accepts the line breaks in encodeTemplate output; text that
            // is not valid Base64 throws IllegalArgumentException, which is not caught here.
            byte[] bytes = android.util.Base64.decode(webTemplateInfo.getContent(), android.util.Base64.DEFAULT);
            String content = new String(bytes, "UTF-8");
            return new WebTemplate(webTemplateInfo.getId(), webTemplateInfo.getUrl(), content,
                    webTemplateInfo.getEtag(), webTemplateInfo.getContentSize());
        } catch (UnsupportedEncodingException e) {
            ARMLog.e("KLEVINSDK_webAd", "newWebTemplateInfo failed, UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private static WebTemplate toWebTemplate(CacheEntry entry) {
        if (entry == null) {
            return null;
        }
        WebTemplate template = new WebTemplate(entry.getUrl(), entry.getContent(), entry.getEtag());
        template.setContentSize(entry.getSize());
        return template;
    }

    private static final class SingletonHolder {
        /**
         * Built on the first getInstance call through the holder class, which the JVM initializes
         * once.
         */
        private static final WebTemplateManager INSTANCE = new WebTemplateManager();
    }

    /**
     * Callbacks may arrive on the caller's thread or on a background thread, depending on the path
     * taken.
     */
    public interface TemplateLoadListener {
        void onSuccess(String content);

        void onFailure();
    }

    private class TemplateDownloadCallback implements ResourceLoader.WebResourceCallback {
        private String templateUrl;
        private String requestId;
        private TemplateLoadListener listener;
        private Sspservice.Position position;
        /**
         * Set in onStart; onSuccess measures the download time from it.
         */
        private long startTime;

        private TemplateDownloadCallback(String url, String requestId, Sspservice.Position position, TemplateLoadListener listener) {
            this.templateUrl = url;
            this.requestId = requestId;
            this.position = position;
            this.listener = listener;
        }

        @Override
        public String getContentType() {
            return "text/html";
        }

        @Override
        public void onStart() {
            startTime = System.currentTimeMillis();
            ReportParams reportParams = ReportParams.create();
            String strParams = reportParams.put("material_url", templateUrl).toString();
            EventReporter.report("WebDownload", requestId, "web_download_request", 0, "", strParams, 0, "", "start", position, 0);
        }

        @Override
        public void onError(int errorCode, String errorMsg, String extraMsg) {
            ARMLog.d("KLEVINSDK_webAd", "onGetResourceFailed templateUrl: " + templateUrl);
            if (listener != null) {
                listener.onFailure();
            }

            ReportParams reportParams = ReportParams.create().put("material_url", templateUrl);
            // extra_msg is added only when the loader supplies one.
            if (extraMsg != null) {
                reportParams.put("extra_msg", extraMsg);
            }
            String strParams = reportParams.toString();

            EventReporter.report("WebDownload", requestId, "web_download_fail", errorCode, errorMsg, strParams, 0, "", "error", position, 0);
        }

        @Override
        public void onSuccess(CacheEntry cacheEntry) {
            // For a start at 1,000 ms and success at 1,350 ms the reported duration is 350 ms.
            int duration = (int) (System.currentTimeMillis() - startTime);
            if (listener != null) {
                // The listener gets the content before any saving, so a later database or cache
                // failure does not hold it back.
                listener.onSuccess(cacheEntry.getContent());
            }
            ARMLog.d("KLEVINSDK_webAd", "onGetResourceSuccess templateUrl: " + cacheEntry.getUrl());
            WebTemplate webTemplate = toWebTemplate(cacheEntry);
            // Taking the stored id makes the saved template carry the row id of the earlier
            // download of this URL.
            int version = getTemplateVersion(cacheEntry.getUrl());
            if (version != -1) {
                webTemplate.setId(version);
            }
            // Saved before caching, so the in-memory copy already holds any id the save assigned
            // through saveTemplateToDb.
            saveTemplateToDb(webTemplate);
            cacheTemplate(webTemplate);
            JSONObject materialObj = new JSONObject();
            try {
                materialObj.put("material_url", templateUrl);
                materialObj.put("material_size", cacheEntry.getSize());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String strMaterial = materialObj.toString();

            EventReporter.report("WebDownload", requestId, "web_download_success", 0, "", strMaterial, 0, "", "success", position, duration);
        }

        @Override
        public void onCacheHit(CacheEntry cacheEntry) {
            // A hit in the loader's cache only notifies the listener; nothing is saved, cached
            // here or reported.
            if (listener != null) {
                listener.onSuccess(cacheEntry.getContent());
            }
            ARMLog.d("KLEVINSDK_webAd", "onGetResourceFromCache templateUrl: " + cacheEntry.getUrl());
        }
    }
}
