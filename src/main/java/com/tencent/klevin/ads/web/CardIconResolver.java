/*
 * Answers a WebView resource request with a locally stored icon file when the requested URL
 * exactly equals the card icon URL in the AdInfo given at construction, and returns null
 * otherwise. Both getResource overloads lead into the same lookup, and a null Uri returns null.
 */
package com.tencent.klevin.ads.web;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.tencent.klevin.ads.bean.AdICardInfo;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.resource.ResourceHandler;

import java.io.File;

/**
 * 单卡文件资源处理器
 */
public class CardIconResolver implements ResourceHandler {

    private AdInfo adInfo;

    public CardIconResolver(AdInfo info) {
        this.adInfo = info;
    }

    @Override
    public WebResourceResponse getResource(String url) {
        return resolveIconCache(url);
    }

    @Override
    public WebResourceResponse getResource(Uri uri) {
        if (uri != null) {
            return resolveIconCache(uri.toString());
        }
        return null;
    }


    /**
     * 检查单卡图标缓存
     *
     * @param url 资源url
     */
    private WebResourceResponse resolveIconCache(String url) {
        if (adInfo == null || TextUtils.isEmpty(url)) {
            return null;
        }
        AdICardInfo iCardInfo = adInfo.getICardInfo();
        WebResourceResponse webResourceResponse = null;
        if (iCardInfo != null && !TextUtils.isEmpty(iCardInfo.getIconUrl())) {
            // Only an exact string match counts, so a URL that differs only in its query string or
            // letter case is not served from the local file.
            if (TextUtils.equals(url, iCardInfo.getIconUrl())) {
                String iconFilePath = iCardInfo.getLocalIconFilePath();
                // A matching URL without a recorded local path is treated as a miss, not an error.
                if (TextUtils.isEmpty(iconFilePath)) {
                    return null;
                }
                File iconFile = new File(iconFilePath);
                // The file must both exist and be readable; if either check fails the method falls
                // through and returns null, the same as for a non-matching URL.
                if (iconFile.exists() && iconFile.canRead()) {
                    ARMLog.d("KLEVINSDK_webcache", "find local icard icon cache");
                    webResourceResponse = WebResourceHelper.createFileResponse(iconFile.getAbsolutePath());
                }
            }
        }
        return webResourceResponse;
    }
}
