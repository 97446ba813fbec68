/*
 * A WebView wrapper that injects the JS bridge script by itself. At construction it puts a private
 * proxy in as the wrapped view's listener. The proxy loads the bridge script the first time page
 * progress passes 80 and passes every callback on to whatever listener was set through
 * setWebViewListener. Callers therefore set their listener on AdWebView and not on the inner
 * wrapper.
 */
package com.tencent.klevin.ads.widget.webview2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.jsbridge.BaseWebView;
import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.JsError;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.utils.FileUtils;

public class AdWebView extends BaseWebView implements WebViewWrapper {
    /**
     * Set only after a load attempt runs without throwing, and never cleared here, so the script
     * is injected at most once per AdWebView even across reloads.
     */
    private boolean bridgeInjected;
    private ListenerProxy listenerProxy;

    public AdWebView(WebViewWrapper wrapper) {
        super(wrapper);
        this.bridgeInjected = false;
        this.listenerProxy = new ListenerProxy();
        // The proxy has to own the wrapper's listener slot, because otherwise a caller's listener
        // would replace it and injection would stop.
        wrapper.setWebViewListener(listenerProxy);
    }

    @Override
    public void setWebViewListener(WebViewListener listener) {
        // Changes only the proxy's delegate. The wrapper keeps the proxy, so injection continues
        // whatever listener is set. Passing null silences the callbacks without stopping
        // injection.
        listenerProxy.setListener(listener);
    }

    /**
     * Each callback checks for a null delegate, so events before setWebViewListener, or after
     * setting null, are dropped, and onShowFileChooser then returns false.
     */
    private class ListenerProxy implements WebViewListener {
        private WebViewListener listener;

        public void setListener(WebViewListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLoadStart() {
            if (listener != null) {
                listener.onLoadStart();
            }
        }

        @Override
        public void onPageStarted(String url, Bitmap favicon) {
            if (listener != null) {
                listener.onPageStarted(url, favicon);
            }
        }

        @Override
        public void onPageFinished(String url) {
            if (listener != null) {
                listener.onPageFinished(url);
            }
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            if (listener != null) {
                listener.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onLoadResource(String url) {
            if (listener != null) {
                listener.onLoadResource(url);
            }
        }

        @Override
        public void onProgressChanged(int progress) {
            try {
                // Inject the JS bridge once, when the page is mostly loaded
                if (progress > 80 && !bridgeInjected) {
                    // Injection is not triggered at exactly 80. For progress 60, 85 and 100 the
                    // script loads at 85 only. If the asset cannot be read and an exception is
                    // thrown, the flag stays false and the next progress update tries again.
                    String bridgeCode = FileUtils.readAsset(KlevinSdk.getInstance().getContext(), "klevin/WebViewJavascriptBridge.js");
                    if (!TextUtils.isEmpty(bridgeCode)) {
                        getJsBridge().loadScript(bridgeCode);
                    }

                    // Runs even when the asset is empty and no script was loaded, so the bridge is
                    // marked loaded either way.
                    getJsBridge().onBridgeLoaded();
                    bridgeInjected = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listener != null) {
                // The delegate gets every progress value, including the one that triggered
                // injection, after injection has been attempted.
                listener.onProgressChanged(progress);
            }
        }

        @Override
        public void onReceivedTitle(String title) {
            if (listener != null) {
                listener.onReceivedTitle(title);
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, Intent intent) {
            if (listener != null) {
                listener.openFileChooser(uploadMsg, intent);
            }
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent) {
            // The delegate's answer is passed on, so a chooser it handles is reported as handled.
            return listener != null && listener.onShowFileChooser(filePathCallback, intent);
        }

        @Override
        public void onJsError(JsError error) {
            if (listener != null) {
                listener.onJsError(error);
            }
        }
    }
}
