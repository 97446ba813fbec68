/*
 * Serves the ad's creative from its local file when a WebView asks for exactly the creative URL
 * recorded in the AdInfo. It returns null for any other URL, a null Uri, a missing AdInfo or a
 * creative file that does not exist.
 */
package com.tencent.klevin.ads.web;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.webview.resource.ResourceHandler;

/**
 * 广告物料资源处理器
 */
public class CreativeResourceHandler implements ResourceHandler {

    private AdInfo adInfo;

    public CreativeResourceHandler(AdInfo info) {
        this.adInfo = info;
    }

    @Override
    public WebResourceResponse getResource(String url) {
        return resolveCreative(url);
    }

    @Override
    public WebResourceResponse getResource(Uri uri) {
        if (uri != null) {
            return resolveCreative(uri.toString());
        }
        return null;
    }

    private WebResourceResponse resolveCreative(String url) {
        WebResourceResponse webResourceResponse = null;
        if (adInfo == null || TextUtils.isEmpty(url)) {
            return webResourceResponse;
        }
        if (TextUtils.equals(url, adInfo.getCreativeUrl())) {
            // The creative may not be on disk yet; in that case null is returned instead of a
            // response pointing at an absent file.
            if (adInfo.isCreativeFileExists()) {
                webResourceResponse = WebResourceHelper.createFileResponse(adInfo.getCreativeLocalFile());
            }
        }
        return webResourceResponse;
    }
}
