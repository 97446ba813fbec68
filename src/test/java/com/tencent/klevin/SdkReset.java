/*
 * Uses reflection to null the SDK's singletons and reset its static fields, so a test starts as a
 * fresh process would. Only fields are set and the open database is closed; files on disk stay,
 * which lets a test check a cached copy across a simulated restart.
 */
package com.tencent.klevin;

import com.tencent.klevin.ads.db.AdDatabase;
import com.tencent.klevin.base.config.AdConfigLoader;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.download.DownloadManager;

import java.lang.reflect.Field;

/**
 * Puts the SDK's process-wide state back as a new process has it, since Robolectric keeps statics between tests.
 */
public final class SdkReset {
    private SdkReset() {
    }

    public static void newProcess() throws Exception {
        set(KlevinSdk.class, KlevinSdk.getInstance(), "context", null);
        set(KlevinSdk.class, KlevinSdk.getInstance(), "config", null);
        // The open database is closed before its reference is dropped, so it is not left open.
        Field db = AdDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((AdDatabase) db.get(null)).close();
        }
        set(AdDatabase.class, null, "instance", null);
        set(AdDatabase.class, null, "tablesNeedInit", true);
        set(AdStrategyConfig.class, null, "instance", null);
        set(AdConfigLoader.class, null, "instance", null);
        set(DownloadManager.class, null, "instance", null);
        set(com.tencent.klevin.utils.ClickThrottle.class, null, "lastClick", -1000L);
    }

    /**
     * target is null for static fields; setAccessible is needed because the fields are private.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
