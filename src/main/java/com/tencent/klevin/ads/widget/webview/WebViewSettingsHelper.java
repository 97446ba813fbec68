/*
 * Applies the SDK's shared WebView settings. It appends an SDK suffix to the current user agent
 * and turns on app cache in a per-app cache directory with an 8 MB limit. It turns on DOM storage
 * and database storage in a database directory, which it creates if missing. Geolocation follows
 * the location permission of the SDK's custom controller. applyCommonSettings returns before
 * changing anything when the settings object or the context is null.
 */
package com.tencent.klevin.ads.widget.webview;

import android.content.Context;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewSettings;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.SdkInfo;

import java.io.File;

/**
 * WebView设置的类
 * WebView设置类
 */
public class WebViewSettingsHelper {
    /**
     * 通用的设置
     */
    public static void applyCommonSettings(Context context, WebViewSettings webSettings) {
        if (webSettings == null) {
            return;
        }

        if (context == null) {
            ARMLog.e("KLEVINSDK_WebSettings", "set common webview settings failed, context is null");
            return;
        }

        // 设置默认UA
        WebViewSettingsHelper.appendUserAgent(webSettings, WebViewSettingsHelper.getUserAgentSuffix());

        // 设置缓存路径
        String cachePath = FileUtils.getWebViewCacheDir(context).getAbsolutePath();
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(cachePath);
            // 8 * 1024 * 1024 = 8,388,608 bytes.
            webSettings.setAppCacheMaxSize(8 * 1024 * 1024);


        // 设置是否开启本地存储
        webSettings.setDomStorageEnabled(true);
        File dbDir = FileUtils.getWebViewDatabaseDir(context);
        // A failed mkdirs is only logged; the path is still passed to the settings below.
        if (!(dbDir.exists()) && !dbDir.mkdirs()) {
            ARMLog.e("KLEVINSDK_WebSettings", "create webview database dir failed");
        }
        String dbPath = dbDir.getAbsolutePath();
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath(dbPath);

        // 设置地理位置使能
        if (KlevinSdk.getInstance().getConfig().getCustomController().isCanUseLocation()) {
            webSettings.setGeolocationEnabled(true);
        } else {
            webSettings.setGeolocationEnabled(false);
        }
            // The geolocation database shares the web database directory and is set whether
            // geolocation is on or off.
            webSettings.setGeolocationDatabasePath(dbPath);
    }

    /**
     * 获取UA后缀
     */
    public static String getUserAgentSuffix() {
        // The leading space keeps the suffix apart from the current user agent, so "... Mobile"
        // becomes "... Mobile KlevinSDK/<version>".
        StringBuilder sbUserAgent = new StringBuilder(" ");
        sbUserAgent.append("KlevinSDK/").append(SdkInfo.getSdkVersion());
        return sbUserAgent.toString();
    }


    /**
     * 追加UA
     */
    public static void appendUserAgent(WebViewSettings webSettings, String userAgent) {
        if (webSettings == null) {
            return;
        }
        // Appends rather than replaces, so calling this twice on the same settings adds the suffix
        // twice.
        StringBuilder sbUserAgent = new StringBuilder(webSettings.getUserAgentString());
        sbUserAgent.append(userAgent);
            webSettings.setUserAgentString(sbUserAgent.toString());

    }
}
