package com.tencent.klevin.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.tencent.klevin.KlevinManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the SDK and the device, as the ad server asks them in a request's DeviceComp: dc1 the maker (and
 * model), dc2 the Android version, dc3 and dc4 the screen's width and height in pixels, dc5 its density (dpi), dc6
 * the API level, dc7 the language, dc8 the time zone, dc9 the app's package, dc10 its version, dc11 the network type,
 * dc12 the operator, dc13 the Android ID. A ticket from the server stands in for all of them on later requests.
 */
public final class SdkInfo {
    /** The ticket of the last response; empty until the server gave one. */
    public static volatile String ticket = "";

    private SdkInfo() {
    }

    public static String getSdkVersion() {
        return KlevinManager.getVersion();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getDc1(Context context, boolean withModel) {
        return withModel ? Build.MANUFACTURER + " " + Build.MODEL : Build.MANUFACTURER;
    }

    public static String getDc2() {
        return Build.VERSION.RELEASE;
    }

    public static String getDc3(Context context) {
        return String.valueOf(getScreenWidth(context));
    }

    public static String getDc4(Context context) {
        return String.valueOf(getScreenHeight(context));
    }

    public static String getDc5(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return String.valueOf(metrics.densityDpi);
    }

    public static String getDc6() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getDc7(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getDc8(Context context) {
        return TimeZone.getDefault().getID();
    }

    public static String getDc9(Context context) {
        return context.getPackageName();
    }

    public static String getDc10(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDc13(Context context) {
        return getDeviceId(context);
    }

    /** The device's Android ID; empty when it has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
