/*
 * Lazy singleton using the holder idiom; it creates the instance on first getInstance() and passes
 * each load straight to the given loader's load(), adding no queueing or threading.
 */
package com.tencent.klevin.ads.loader;

import android.annotation.SuppressLint;

public class AdLoadDispatcher {
    private AdLoadDispatcher() {
    }

    public static AdLoadDispatcher getInstance() {
        return AdLoadDispatcher.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final AdLoadDispatcher INSTANCE = new AdLoadDispatcher();
    }

    public void load(AdLoader loader) {
        loader.load();
    }
}
