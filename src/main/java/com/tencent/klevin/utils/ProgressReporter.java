package com.tencent.klevin.utils;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.report.EventReporter;

/**
 * Records how long a shown ad has been played or seen: every 5 seconds while reporting, and once more at its end.
 */
public class ProgressReporter {
    private static final long INTERVAL_MILLIS = 5000;

    /** Asked for the progress at each tick. */
    public interface ProgressCallback {
        void onProgress();
    }

    private final AdInfo adInfo;
    private ProgressCallback callback;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ProgressCallback c = callback;
            if (c != null) {
                c.onProgress();
                HandlerUtils.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public ProgressReporter(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void startReporting(ProgressCallback callback) {
        stopReporting();
        this.callback = callback;
        HandlerUtils.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stopReporting() {
        callback = null;
        HandlerUtils.removeCallbacks(tick);
    }

    /** Records the progress so far, in milliseconds. */
    public void reportProgress(long duration) {
        record(ReportParams.create().put("duration", duration));
    }

    /** Records the progress from one point to another (ms) and ends the reporting. */
    public void reportProgressFrom(long from, long to) {
        stopReporting();
        record(ReportParams.create().put("from", from).put("to", to));
    }

    private void record(ReportParams params) {
        EventReporter.report("NativeAD", adInfo.getRequestId(), "play_progress", 0, "", params.toString(), 0, "",
                "success", adInfo.getPosition(), 0);
    }
}
