package com.tencent.klevin.ads.widget.webview2;

import android.view.View;

/**
 * An interactive web ad's page: what it tells its listener, and how it is driven.
 */
public interface WebPresenter {
    /** What the page tells the ad. */
    interface Listener {
        void onPageFinished();

        void onStartScene(String sceneId);

        void onImpression();

        void onAdClick();

        void onComplete();

        void onMuted();

        void onUnmuted();
    }

    /**
     * InteractiveActivity sets the listener before loadUrl, and resume, pause and stop follow its
     * lifecycle.
     */
    void setListener(Listener listener);

    void resume();

    void pause();

    void stop();

    void mute();

    void unmute();

    void reload();

    void loadUrl(String url);

    View getView();

    boolean canGoBack();

    void goBack();
}
