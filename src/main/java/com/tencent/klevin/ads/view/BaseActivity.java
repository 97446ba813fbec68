package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.report.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the SDK's ad pages: it reads the ad from the "adInfo" extra, drops the window's title when the page
 * draws its own, and tracks the landing page.
 */
public class BaseActivity extends Activity {
    protected AdInfo adInfo;
    protected PageTracker pageTracker;

    /** Whether the page draws its own title bar. */
    protected boolean shouldUseCustomTitle() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be dropped before any content is set, so this runs ahead of
        // super.onCreate and the subclass's setContentView.
        if (shouldUseCustomTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        // Null when the intent carries no "adInfo" extra.
        adInfo = getIntent().getParcelableExtra("adInfo");
        pageTracker = new PageTracker();
    }

    /** Sends the ad's impression with the view's size once the view is laid out. */
    static void trackImpression(AdInfo adInfo, View view) {
        // Posted so the width and height are read after the view is laid out; read at once they
        // may still be 0.
        view.post(() -> {
            Map<String, Object> macros = new HashMap<>();
            macros.put("{IMP_EVENT_TYPE}", "ad_imp");
            macros.put("{AD_WIDTH}", view.getWidth());
            macros.put("{AD_HEIGHT}", view.getHeight());
            adInfo.trackingEvent(1, macros);
        });
    }

    /** Records the page's steps in the event log. */
    protected class PageTracker {
        public void onLandingPageStart() {
            // No event is sent when the page was opened without an ad.
            if (adInfo != null) {
                EventReporter.report("LandingPage", adInfo.getRequestId(), "landing_page_start", 0, "",
                        adInfo.getLandingPage(), 0, "", "start", adInfo.getPosition(), 0);
            }
        }
    }
}
