/*
 * Shows a native video ad's player full width at the top of a vertical page, followed by the ad's
 * title, description and a download button. onCreate adopts the video and controller views held in
 * NativeViewUtils and applies the stored mute setting. onDestroy detaches them, clears the shared
 * slots and reattaches them to the media view they came from. The AdInfo arrives as the "adInfo"
 * parcelable extra; without it only the player is shown.
 */
package com.tencent.klevin.ads.nativ.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.utils.ReportUtils;

/**
 * The detail page of a native video ad: the player that NativeViewUtils hands over, with the ad's title,
 * description and download button, which starts the app download. Leaving the page gives the player back to the
 * ad's media view.
 */
public class NativeAdDetailActivity extends Activity {
    private FrameLayout playerBox;
    private AdInfo adInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adInfo = getIntent().getParcelableExtra("adInfo");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        playerBox = new FrameLayout(this);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Height follows the video's ratio: width 1080 with a 1280x720 video gives 1080*720/1280 =
        // 607. With no stored video width it falls back to 16:9, so 1080*9/16 = 607.
        int height = NativeViewUtils.getVideoWidth() > 0
                ? width * NativeViewUtils.getVideoHeight() / NativeViewUtils.getVideoWidth() : width * 9 / 16;
        page.addView(playerBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        CustomVideoView videoView = NativeViewUtils.getVideoView();
        VideoControllerView controllerView = NativeViewUtils.getControllerView();
        if (videoView != null && controllerView != null) {
            // addView throws for a view that still has a parent, so these views must already be
            // out of the media view when the page opens.
            playerBox.addView(videoView, -1, -1);
            playerBox.addView(controllerView, -1, -1);
            controllerView.setControllerListener(NativeViewUtils.getControllerListener());
            // Applies the mute setting stored in NativeViewUtils to the adopted player.
            if (NativeViewUtils.isMute()) {
                videoView.mute();
            } else {
                videoView.unmute();
            }
        }
        if (adInfo != null) {
            TextView title = new TextView(this);
            title.setTextSize(20);
            title.setText(adInfo.getICardInfo() != null ? adInfo.getICardInfo().getTitle() : adInfo.getAppName());
            page.addView(title);
            TextView description = new TextView(this);
            description.setText(adInfo.getICardInfo() != null ? adInfo.getICardInfo().getDesc() : "");
            page.addView(description);
            Button download = new Button(this);
            download.setText(adInfo.getICardInfo() != null && !adInfo.getICardInfo().getBtnLabel().isEmpty()
                    ? adInfo.getICardInfo().getBtnLabel() : "Download");
            download.setOnClickListener(v -> {
                // Any failure while starting the download is reported rather than thrown, so a tap
                // cannot crash the page.
                try {
                    ReportUtils.startDownload(new ApkDownloadInfo.Builder(this).url(adInfo.getDownloadUrl())
                            .adInfo(adInfo).build());
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            });
            page.addView(download);
        }
        setContentView(page);
    }

    @Override
    protected void onDestroy() {
        // The views are read here because clear() nulls them.
        CustomVideoView videoView = NativeViewUtils.getVideoView();
        VideoControllerView controllerView = NativeViewUtils.getControllerView();
        NativeMediaView mediaView = NativeViewUtils.getMediaView();
        // Detaches the views so they can be added to the media view again.
        playerBox.removeAllViews();
        // Cleared before reattaching, so isInDetailPage, and with it isFullScreen, is false once
        // the player is back.
        NativeViewUtils.clear();
        if (mediaView != null && videoView != null && controllerView != null) {
            mediaView.addView(videoView, -1, -1);
            mediaView.addView(controllerView, -1, -1);
            // The player returns with its play button shown.
            controllerView.showPlayButton();
        }
        super.onDestroy();
    }
}
