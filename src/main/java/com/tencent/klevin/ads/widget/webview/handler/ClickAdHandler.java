/*
 * Answers the page's ad-click call by starting a direct download of the ad's download URL. It then
 * replies to the page with code "0" and calls onSuccess.
 */
package com.tencent.klevin.ads.widget.webview.handler;

import android.app.Activity;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.utils.ReportUtils;

import org.json.JSONObject;

public class ClickAdHandler extends BaseAdHandler {

    public ClickAdHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge webViewJavascriptBridge, JsRequest bridgeMessage, WebViewHost source, JsBridge.Callback callback) {
        try {
            // The WebView's context is cast to Activity. If it is not one, the cast throws, and
            // the catch passes the exception text to onFailure without ever replying to the page.
            ReportUtils.startDownload(new ApkDownloadInfo.Builder((Activity) source.getWebView().getContext())
                    .url(adInfo.getDownloadUrl()).adInfo(adInfo).downloadDirectly(true).build());

            JSONObject object = new JSONObject();
            object.put("code", "0");
            object.put("msg", "klevin_ad_click success");
            callback.onResult(object.toString());

            // Runs only after the reply has been sent, so the page hears of success even if
            // onSuccess then throws and onFailure follows.
            onSuccess(bridgeMessage, callback);
        } catch (Exception e) {
            onFailure(e.toString());
        }
    }
}
