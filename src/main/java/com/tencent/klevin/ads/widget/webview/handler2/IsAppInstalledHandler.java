/*
 * Tells the page whether an app package is installed. It uses the package named in the request or,
 * failing that, the ad's own app package. A reply that is sent always carries code 0 with
 * is_installed set to 1 or 0. A JSONException is only logged, and the page then gets no reply.
 */
package com.tencent.klevin.ads.widget.webview.handler2;

import android.text.TextUtils;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.jsbridge.handler.JsHandler;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;
import com.tencent.klevin.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IsAppInstalledHandler implements JsHandler {
    private AdInfo adInfo;

    public IsAppInstalledHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void handle(JsBridge jsBridge, JsRequest jsRequest, WebViewHost webViewHost, JsBridge.Callback callback) {
        if (jsRequest == null || jsRequest.data == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(jsRequest.data.toString());
            String pkgName = data.optString("pkg_name");
            // An empty or missing pkg_name falls back to the ad's package. With no ad either, the
            // check receives the empty name and yields false.
            if (TextUtils.isEmpty(pkgName) && adInfo != null) {
                pkgName = adInfo.getAppPackageName();
            }
            boolean installed = isAppInstalled(pkgName);
            JSONObject respData = new JSONObject();
            respData.put("code", 0);
            respData.put("msg", "success");
            JSONObject para = new JSONObject();
            para.put("is_installed", installed ? 1 : 0);
            respData.put("para", para);
            if (callback != null) {
                callback.onResult(respData);
            }
        } catch (JSONException e) {
            ARMLog.e("KLEVIN_JsWebView", "handle is_app_installed failed, error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean isAppInstalled(String pkgName) {
        // An empty name counts as not installed without calling AppUtils.
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        return AppUtils.isPackageInstalled(KlevinSdk.getInstance().getContext(), pkgName);
    }
}
