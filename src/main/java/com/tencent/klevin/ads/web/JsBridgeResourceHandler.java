/*
 * Intercepts the WebView request for the configured bridge script URL. It answers from the
 * downloaded copy when that copy was fetched from the same URL, and otherwise from the script
 * bundled in the app assets. In either case it also calls preloadJsBridge so the stored copy can
 * be refreshed for later requests. Requests for any other URL, or with no URL configured, get
 * null.
 */
package com.tencent.klevin.ads.web;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.resource.ResourceHandler;
import com.tencent.klevin.utils.FileUtils;

/**
 * JsBridge资源处理器
 */
public class JsBridgeResourceHandler implements ResourceHandler {
    @Override
    public WebResourceResponse getResource(String url) {
        return resolveJsBridge(url);
    }

    @Override
    public WebResourceResponse getResource(Uri uri) {
        if (uri != null) {
            return resolveJsBridge(uri.toString());
        }
        return null;
    }

    /**
     * 判断当前url是否为js-bridge地址，是的话返回对应资源
     *
     * @param url 请求地址（资源id）
     */
    private WebResourceResponse resolveJsBridge(String url) {
        WebResourceResponse webResourceResponse = null;
        if (TextUtils.isEmpty(url)) {
            return webResourceResponse;
        }
        String jsBridgeUrl = AdStrategyConfig.getInstance().getJsBridgeUrl();
        // Only the exact configured URL is handled, and an empty config turns the handler off.
        if (TextUtils.isEmpty(jsBridgeUrl) || !TextUtils.equals(jsBridgeUrl, url)) {
            return null;
        }
        JsBridgeLoader.JsBridgeInfo jsBridgeInfo = JsBridgeLoader.getInstance().getCachedInfo();
        String content;
        if (jsBridgeInfo != null && jsBridgeInfo.hasContent()) {
            // The stored copy must come from the current URL. After the configured URL changes,
            // the older script is skipped and the asset is served until a download from the new
            // URL is saved.
            if (!TextUtils.isEmpty(jsBridgeInfo.getUrl())
                    && TextUtils.equals(jsBridgeInfo.getUrl(), url)) {
                webResourceResponse = WebResourceHelper.createScriptResponse(jsBridgeInfo.getContent(), "utf-8");
                JsBridgeLoader.getInstance().preloadJsBridge();
                return webResourceResponse;
            }
        }
        // Fallback when nothing matching is stored. If the asset is missing or empty, null is
        // returned, but the preload below still runs.
        content = FileUtils.readAsset(KlevinSdk.getInstance().getContext(), "klevin/js/ad-interact-bridge.umd.js");
        if (!TextUtils.isEmpty(content)) {
            webResourceResponse = WebResourceHelper.createScriptResponse(content, "utf-8");
        }
        ARMLog.d("KLEVINSDK_webAd", "checkJsBridgeCache url: " + url
                + ", preload jsbridge: " + jsBridgeUrl);
        JsBridgeLoader.getInstance().preloadJsBridge();
        return webResourceResponse;
    }
}
