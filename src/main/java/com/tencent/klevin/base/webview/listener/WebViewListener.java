package com.tencent.klevin.base.webview.listener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.tencent.klevin.base.webview.JsError;

/**
 * What happens in a web view: a load starting, its page's progress and end, errors, and the page's script errors.
 */
public interface WebViewListener {
    /**
     * The system wrapper calls this right before onPageStarted for each page start.
     */
    void onLoadStart();

    void onPageStarted(String url, Bitmap favicon);

    void onPageFinished(String url);

    /**
     * Only errors of the main frame arrive here.
     */
    void onReceivedError(int errorCode, String description, String failingUrl);

    void onLoadResource(String url);

    void onProgressChanged(int progress);

    void onReceivedTitle(String title);

    void openFileChooser(ValueCallback<Uri> uploadMsg, Intent intent);

    /**
     * Returning true means the listener must call filePathCallback.
     */
    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent);

    /**
     * This receives every console message, at any level.
     */
    void onJsError(JsError error);
}
