package com.tencent.klevin.utils;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.ARMLog;

/**
 * What a click on an ad does before the SDK's own handling.
 */
public final class AdUtils {
    private AdUtils() {
    }

    /** When the advertised app is installed, a click opens it, and the SDK's own handling is skipped: true. */
    public static boolean interceptClick(Context context, AdInfo adInfo) {
        String packageName = adInfo == null ? null : adInfo.getAppPackageName();
        if (StringUtils.isEmpty(packageName) || !AppUtils.isPackageInstalled(context, packageName)) {
            return false;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
        ARMLog.i("KLEVINSDK_adClick", "opened the installed app " + packageName);
        return true;
    }
}
