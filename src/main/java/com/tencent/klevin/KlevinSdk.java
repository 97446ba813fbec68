package com.tencent.klevin;

import android.app.Application;
import android.content.Context;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;

import java.io.File;

/**
 * The SDK's runtime: the app's context and config, set once KlevinManager.init has run.
 */
public final class KlevinSdk {
    private static final KlevinSdk INSTANCE = new KlevinSdk();

    /**
     * Volatile so threads other than the one that ran init see the values it set.
     */
    private volatile Context context;
    private volatile KlevinConfig config;

    private KlevinSdk() {
    }

    public static KlevinSdk getInstance() {
        return INSTANCE;
    }

    void init(Context context, KlevinConfig config) {
        // Only the application context is kept, so no activity is held past its life.
        this.context = context.getApplicationContext();
        this.config = config;
        // DeviceIdentifier.register needs an Application; any other context skips registration.
        if (this.context instanceof Application) {
            DeviceIdentifier.register((Application) this.context);
        }
    }

    public boolean isInitialized() {
        // Both are needed: before init every getter here returns null and the dir methods throw.
        return context != null && config != null;
    }

    public Context getContext() {
        return context;
    }

    public KlevinConfig getConfig() {
        return config;
    }

    /** The device's OAID, empty where the device has none. */
    public String getOaid() {
        return DeviceIdentifier.getOAID(context);
    }

    /** Files the SDK can make again: cached config. */
    public File getCacheDir() {
        // Android may clear this dir, so only files that can be made again belong here.
        return dir(context.getCacheDir());
    }

    /** Files the SDK keeps: downloaded creatives and scripts. */
    public File getStorageDir() {
        return dir(context.getFilesDir());
    }

    /**
     * The mkdirs result is ignored: the path is returned even when it could not be created.
     */
    private static File dir(File parent) {
        File dir = new File(parent, "klevin");
        dir.mkdirs();
        return dir;
    }
}
