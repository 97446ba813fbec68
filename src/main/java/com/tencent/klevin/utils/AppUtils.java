package com.tencent.klevin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the apps on the device.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** Whether the app in this APK file is installed (false when the file is no APK). */
    public static boolean isInstalled(Context context, String apkPath) {
        PackageInfo info = apkPath == null ? null : context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info != null && isPackageInstalled(context, info.packageName);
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
