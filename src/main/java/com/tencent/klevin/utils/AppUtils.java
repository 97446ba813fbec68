package com.tencent.klevin.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the apps on the device.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
