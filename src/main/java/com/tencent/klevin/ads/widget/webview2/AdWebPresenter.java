/*
 * Connects an interactive ad page to native code. The constructor builds an AdWebView with the
 * ad's bridge handlers, then registers klevin_init and re-registers four of those names with
 * handlers that forward page events to the Listener. The lifecycle and mute methods go the other
 * way, sending bridge events or calling page handlers. The listener is used without null checks,
 * so setListener must be called before the page loads or sends any call.
 */
package com.tencent.klevin.ads.widget.webview2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.webview.handler.InitHandler;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.JsRequest;
import com.tencent.klevin.base.jsbridge.handler.AbstractJsHandler;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.JsError;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.utils.HandlerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdWebPresenter implements WebPresenter {
    /**
     * Set only through setListener. Every forwarding path below dereferences it directly.
     */
    private Listener listener;
    private AdWebView webView;
    private AdInfo adInfo;
    private String mutedValue;
    private String orientation;
    /**
     * Only onPageFinished is passed on. All other WebView callbacks are ignored, and the file
     * chooser is declined.
     */
    private WebViewListener webViewListener = new WebViewListener() {
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onPageStarted(String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(String url) {
            listener.onPageFinished();
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onLoadResource(String url) {

        }

        @Override
        public void onProgressChanged(int progress) {

        }

        @Override
        public void onReceivedTitle(String title) {

        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, Intent intent) {

        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent fileChooserParams) {
            // Returning false reports the chooser as not handled, and AdWebView passes that answer
            // back to the WebView.
            return false;
        }

        @Override
        public void onJsError(JsError error) {

        }
    };

    public AdWebPresenter(Context context, AdInfo adInfo, String mutedValue, String orientation) {
        this.adInfo = adInfo;
        this.mutedValue = mutedValue;
        this.orientation = orientation;
        // Building with handlers enabled registers the package's eight handlers on the bridge
        // before registerBridgeHandlers runs.
        this.webView = new WebViewBuilder(context, adInfo).setHandlersEnabled(true).build();
        registerBridgeHandlers();
    }

    private void registerBridgeHandlers() {
        // Goes to AdWebView's proxy, so the proxy's one-time bridge script injection still happens
        // ahead of this listener.
        webView.setWebViewListener(webViewListener);
        // requires_useraction is "1" when the strategy config disables autoplay for this template,
        // otherwise "0".
        webView.getJsBridge().registerHandler("klevin_init", new InitHandler(adInfo, mutedValue, AdStrategyConfig.getInstance().isInteractiveAutoPlayDisabled(adInfo.getTemplate()) ? "1" : "0", orientation));

        //---跟h5通讯
        webView.getJsBridge().registerHandler("klevin_start_scene", new AbstractJsHandler() {
            @Override
            public void onSuccess(JsRequest msg, JsBridge.Callback callback) {

                try {
                    // msg.data must be JSON object text. Otherwise the exception is only printed
                    // and the listener never hears of the scene.
                    JSONObject jsonObj = new JSONObject(msg.data.toString());
                    // Gives "" when the page sends no scene_id, and that empty id is still passed
                    // to the listener.
                    final String scene_id = jsonObj.optString("scene_id");
                    // The listener call is posted through HandlerUtils rather than made inline.
                    // Anything it throws is passed to KlevinManager.reportException instead of
                    // escaping the posted task.
                    HandlerUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onStartScene(scene_id);
                            } catch (Throwable e) {
                                KlevinManager.reportException(e);
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                ARMLog.e("KLEVINSDK_interactiveAd", "JS_2_NATIVE_EVENT_START_SCENE onFailure : " + msg);
            }
        });

        // Unlike start-scene, this and the next two handlers call the listener inline on the
        // thread that runs onSuccess, without catching errors.
        webView.getJsBridge().registerHandler("klevin_impression", new AbstractJsHandler() {
            @Override
            public void onSuccess(JsRequest msg, JsBridge.Callback callback) {
                listener.onImpression();
            }

            @Override
            public void onFailure(String msg) {
                ARMLog.e("KLEVINSDK_interactiveAd", "JS_2_NATIVE_EVENT_IMPRESSION onFailure : " + msg);
            }
        });

        webView.getJsBridge().registerHandler("klevin_ad_click", new AbstractJsHandler() {
            @Override
            public void onSuccess(JsRequest msg, JsBridge.Callback callback) {
                listener.onAdClick();
            }

            @Override
            public void onFailure(String msg) {
                ARMLog.e("KLEVINSDK_interactiveAd", "JS_2_NATIVE_EVENT_AD_CLICK onFailure : " + msg);
            }
        });

        webView.getJsBridge().registerHandler("klevin_complete", new AbstractJsHandler() {
            @Override
            public void onSuccess(JsRequest msg, JsBridge.Callback callback) {
                listener.onComplete();
            }

            @Override
            public void onFailure(String msg) {
                ARMLog.e("KLEVINSDK_interactiveAd", "JS_2_NATIVE_EVENT_COMPLETE onFailure : " + msg);
            }
        });
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void resume() {
        if (webView != null) {
            // This is a one-way event with no reply, so the Listener is not told whether the page
            // acted on it.
            webView.getJsBridge().sendEvent("klevin_resume");
        }
    }

    @Override
    public void pause() {
        if (webView != null) {
            webView.getJsBridge().sendEvent("klevin_pause");
        }
    }

    @Override
    public void stop() {
        if (webView != null) {
            webView.getJsBridge().sendEvent("klevin_stop");
        }
    }

    @Override
    public void mute() {
        if (webView != null) {
            // No data is sent, and the page's answer arrives in the callback. Only a reply whose
            // code text is "0" calls onMuted. For example, {"code":0} succeeds, while
            // {"code":"1","msg":"x"} is only logged.
            webView.getJsBridge().callHandler("klevin_mute", null, new JsBridge.Callback() {
                @Override
                public void onResult(Object data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data.toString());
                        String code = jsonObject.optString("code");
                        String msg = jsonObject.optString("msg");

                        if ("0".equals(code)) {
                            listener.onMuted();
                        } else {
                            ARMLog.e("KLEVINSDK_interactiveAd", "h5 mute failed , code " + code + "---msg:" + msg);

                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON object text is logged, and onMuted is not
                        // called.
                        ARMLog.e("KLEVINSDK_interactiveAd", "mute（）:" + e.toString());

                    }
                }
            });
        }
    }

    @Override
    public void unmute() {
        if (webView != null) {
            // Works like mute with the page's unmute handler. Only code "0" calls onUnmuted, and
            // any other code or unparsable reply is logged.
            webView.getJsBridge().callHandler("klevin_unmute", null, new JsBridge.Callback() {
                @Override
                public void onResult(Object data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data.toString());
                        String code = jsonObject.optString("code");
                        String msg = jsonObject.optString("msg");
                        if ("0".equals(code)) {
                            listener.onUnmuted();
                        } else {
                            ARMLog.e("KLEVINSDK_interactiveAd", "h5 unmute failed , code " + code + "---msg:" + msg);

                        }
                    } catch (JSONException e) {
                        ARMLog.e("KLEVINSDK_interactiveAd", "unmute()：" + e.toString());
                    }
                }
            });
        }
    }

    @Override
    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Returns the inner platform view from the wrapper so callers can add it to a layout, or null
     * when there is no AdWebView.
     */
    @Override
    public View getView() {
        if (webView != null) {
            return webView.getWebView();
        }
        return null;
    }

    @Override
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        // With no AdWebView there is no history, so back navigation is reported as impossible.
        return false;
    }

    @Override
    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }
}
