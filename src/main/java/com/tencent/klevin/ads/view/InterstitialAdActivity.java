/*
 * Shows an image interstitial: the creative file cached on the device, loaded with Picasso over a
 * translucent backdrop, with a close text on top. Shown is sent to tracking and to the listener as
 * soon as the page is built. A tap on the image reports a click with play duration 0, tells the
 * listener and starts the download of the ad's download URL. Leaving the page, by close or
 * otherwise, sends onAdClosed and clears InterstitialAdImpl's listener.
 */
package com.tencent.klevin.ads.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.ads.impl.InterstitialAdImpl;
import com.tencent.klevin.utils.ReportUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An interstitial ad's page: the cached image with a close control; a tap on the image counts as a click and starts
 * the app download. What happens reaches InterstitialAdImpl's listener.
 */
public class InterstitialAdActivity extends BaseActivity {
    private InterstitialAd.InterstitialAdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; every use below is checked.
        listener = InterstitialAdImpl.getListener();
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(0xCC000000);
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        Picasso.get().load(new File(adInfo.getCreativeLocalFile())).into(image);
        image.setOnClickListener(v -> {
            Map<String, Object> macros = new HashMap<>();
            macros.put("{CLICK_EVENT_TYPE}", "ad_click");
            // An image has no playing time, so the click macro carries 0.
            macros.put("{PLAY_DURATION}", 0);
            adInfo.trackingEvent(2, macros);
            if (listener != null) {
                listener.onAdClick();
            }
            ReportUtils.startDownload(new ApkDownloadInfo.Builder(this).url(adInfo.getDownloadUrl()).adInfo(adInfo)
                    .build());
        });
        // Full width and wrapped height (-1, -2), centred; adjustViewBounds keeps the image's
        // aspect ratio within that width.
        page.addView(image, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        TextView close = new TextView(this);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(v -> finish());
        page.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(page);
        // The impression reads the page's width and height in a posted task, after the layout that
        // setContentView starts.
        trackImpression(adInfo, page);
        if (listener != null) {
            listener.onAdShow();
        }
    }

    @Override
    protected void onDestroy() {
        if (listener != null) {
            listener.onAdClosed();
        }
        InterstitialAdImpl.clearListener();
        super.onDestroy();
    }
}
