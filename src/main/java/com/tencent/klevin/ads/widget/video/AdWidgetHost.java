package com.tencent.klevin.ads.widget.video;

import android.view.View;

import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.widget.webview.RenderTimeoutListener;

/**
 * Host for an ad widget shown in a web view: it loads pages or scripts, owns the visible view and
 * forwards state, size and render timeout events to the listeners set on it.
 */
public interface AdWidgetHost {

    /**
     * 加载url
     *
     * @param url url链接
     */
    void loadUrl(String url);

    /**
     * 加载js代码段
     *
     * @param s js代码段
     */
    void loadScript(String s);

    /**
     * 显示视图
     */
    void show();

    /**
     * 隐藏视图
     */
    void hide();

    /**
     * 获取控制器
     *
     * @return 控制器
     */
    AdWebView getController();

    /**
     * 设置广告尺寸
     *
     * @param adSize 广告尺寸
     */
    void setAdSize(AdSize adSize);

    /**
     * 获取显示视图
     *
     * @return 视图
     */
    View getView();

    /**
     * 设置状态监听
     *
     * @param listener 监听器
     */
    void setStateListener(StateListener listener);

    /**
     * 设置渲染超时监听
     *
     * @param listener 监听器
     */
    void setRenderTimeoutListener(RenderTimeoutListener listener);

    /**
     * 设置视图尺寸监听
     *
     * @param listener 监听器
     */
    void setSizeListener(SizeListener listener);

    /**
     * 设置时长
     *
     * @param duration 时长
     */
    void setDuration(long duration);

    /**
     * 销毁
     */
    void destroy();

    /**
     * Receives the widget view's new width and height whenever its size changes.
     */
    interface SizeListener {
        /**
         * 尺寸变化
         *
         * @param width  宽
         * @param height 高
         */
        void onSizeChanged(int width, int height);
    }

    /**
     * Page events that the host reports to its owner: close, impression, render success, click
     * and error.
     */
    interface StateListener {
        /**
         * 广告关闭
         */
        void onClose();

        /**
         * 广告曝光
         */
        void onImpression();

        /**
         * 渲染成功
         */
        void onRenderSuccess();

        /**
         * 广告点击
         *
         * @param clickArea 点击区域
         */
        void onClick(int clickArea);

        /**
         * 播放错误
         *
         * @param code    错误码
         * @param message 错误信息
         */
        void onError(int code, String message);
    }
}
