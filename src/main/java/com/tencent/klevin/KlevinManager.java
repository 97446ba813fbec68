package com.tencent.klevin;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.tencent.klevin.ads.db.AdDatabase;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.base.config.AdConfigLoader;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.download.DownloadConfig;
import com.tencent.klevin.download.DownloadManager;

/**
 * The app's entry to the SDK: init starts it.
 */
public final class KlevinManager {
    private static final String TAG = "KLEVINSDK_manager";
    private static final String VERSION = "2.7.2.10";

    private KlevinManager() {
    }

    /**
     * Starts the SDK: keeps the context and config, sets up the image loader, opens the database, makes the download
     * engine, applies the strategy config from the cached cloud copy or the asset at once, then asks the server for a
     * fresh one.
     */
    public static void init(Context context, KlevinConfig config) {
        // Runs first: KlevinSdk's context and storage dirs are null until this sets them.
        KlevinSdk.getInstance().init(context, config);
        // Picasso allows one singleton per process, so a second init, or an app that set its own,
        // throws here.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(context.getApplicationContext()).build());
        } catch (IllegalStateException alreadySet) {
            // Already set is not an error: the existing loader is used and init goes on.
            ARMLog.d(TAG, "image loader already set up");
        }
        AdDatabase.getInstance(context).initTables();
        DownloadManager.init(context, new DownloadConfig.Builder().build());
        // The local copy is applied first so a strategy is in place while the cloud request is
        // still pending.
        AdConfigLoader.getInstance().loadConfig(context, logResult("local config"));
        AdConfigLoader.getInstance().fetchCloudConfig(context, logResult("cloud config"));
    }

    /**
     * Both outcomes are only logged; init never waits on or fails from either config load.
     */
    private static AdConfigLoader.LoadCallback logResult(final String what) {
        return new AdConfigLoader.LoadCallback() {
            @Override
            public void onSuccess() {
                ARMLog.i(TAG, what + " applied");
            }

            @Override
            public void onFailure() {
                ARMLog.w(TAG, what + " not applied");
            }
        };
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Logs an exception the SDK caught and records it in the event log. */
    public static void reportException(Throwable e) {
        // The throwable is passed too, so the log gets the stack trace, while the event carries
        // only String.valueOf(e).
        ARMLog.e(TAG, "caught: " + e, e);
        EventReporter.report("KlevinSDK", "", "sdk_exception", AdConstants.SDK_INTERNAL_ERROR.code, String.valueOf(e),
                "", 0, "", "error", null, 0);
    }
}
