package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.report.EventReporter;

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
        if (shouldUseCustomTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        adInfo = getIntent().getParcelableExtra("adInfo");
        pageTracker = new PageTracker();
    }

    /** Records the page's steps in the event log. */
    protected class PageTracker {
        public void onLandingPageStart() {
            if (adInfo != null) {
                EventReporter.report("LandingPage", adInfo.getRequestId(), "landing_page_start", 0, "",
                        adInfo.getLandingPage(), 0, "", "start", adInfo.getPosition(), 0);
            }
        }
    }
}
