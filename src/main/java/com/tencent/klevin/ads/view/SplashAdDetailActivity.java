/*
 * Hosts a splash ad's landing page in a WebView under a custom title bar whose text follows the
 * page title. onCreate inflates the layout, wires the back arrow and configures the WebView, in
 * that order. It then loads the ad's landing page and marks the start on the page tracker. A
 * download started by the page becomes a direct APK download of the ad's own download URL. A
 * static close listener, set from outside with setCloseListener, is told when the user leaves
 * through the back arrow or the system back key, and it is cleared on every finish.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.ReportUtils;

/**
 * 开屏落地页详情
 */
public class SplashAdDetailActivity extends BaseActivity {

    private LinearLayout toolbar;
    private WebView webView;
    private TextView titleView;
    private ImageView backButton;

    /**
     * Static, so it is shared by all instances and outlives each one; it holds the listener that
     * was set last and is nulled in finish().
     */
    private static SplashAdDetailActivity.OnCloseListener closeListener;
    private Activity activity;

    @Override
    protected boolean shouldUseCustomTitle() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Saved so the anonymous download listener can pass this Activity as the builder's
            // context.
            activity = this;
            // initViews has to run first, because bindBackClick and initWebView read the views it
            // assigns.
            initViews();
            bindBackClick();
            initWebView();
        } catch (Throwable t) {
            KlevinManager.reportException(t);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setContentView(R.layout.klevin_activity_ad_splash_detail);
        toolbar = (LinearLayout) findViewById(R.id.klevin_ll_toolbar);
        webView = (WebView) findViewById(R.id.klevin_webView);
        titleView = (TextView) findViewById(R.id.klevin_tv_title);
        backButton = (ImageView) findViewById(R.id.klevin_iv_back);
    }

    /**
     * 返回按钮功能
     */
    private void bindBackClick() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The listener is called before finish, because finish clears the static
                    // listener.
                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                    SplashAdDetailActivity.this.finish();
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    @Override
    public void finish() {
        // Clearing here covers every exit path, so a later instance starts without a listener
        // unless setCloseListener is called again.
        clearCloseListener();
        super.finish();
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A wide viewport combined with overview mode lets pages scale to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The toolbar title follows each title the page reports.
                titleView.setText(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself, so links stay in
                // this screen instead of going to an external browser.
                return false;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The URL offered by the page is not used; the download always uses the ad's own
                // download URL, flagged as a landing-page download that starts directly.
                ReportUtils.startDownload(
                        new ApkDownloadInfo.Builder(activity)
                                .url(adInfo.getDownloadUrl())
                                .adInfo(adInfo)
                                .isLandPage(true)
                                .downloadDirectly(true)
                                .build()
                );
            }
        });
        // adInfo and pageTracker are inherited fields. With no ad info nothing is loaded; with an
        // empty landing page the URL is only logged and the tracker is not started.
        if (adInfo != null) {
            String landingPage = adInfo.getLandingPage();
            if (!TextUtils.isEmpty(landingPage)) {
                webView.loadUrl(landingPage);
                pageTracker.onLandingPageStart();
            }
            ARMLog.i(SplashAdDetailActivity.class.getSimpleName(), "跳转H5:" + landingPage);
        }
    }

    public static void setCloseListener(SplashAdDetailActivity.OnCloseListener listener) {
        closeListener = listener;
    }

    private void clearCloseListener() {
        closeListener = null;
    }

    public interface OnCloseListener {
        void onClose();
    }

    @Override
    public void onBackPressed() {
        try {
            // Same order as the back arrow: notify the listener first, then finish, which clears
            // it.
            if (closeListener != null) {
                closeListener.onClose();
            }
            this.finish();
            super.onBackPressed();
        } catch (Throwable t) {
            KlevinManager.reportException(t);
        }
    }
}
