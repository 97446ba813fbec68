/*
 * Stand-in for the OAID library's DeviceIdentifier (no registry serves it). Each identifier comes from what the
 * platform gives: a GUID made once and kept in the app's preferences, the Android ID from Settings.Secure, the IMEI
 * only with READ_PHONE_STATE granted, and the OAID, which needs a vendor's identifier service, empty where the device
 * has none (as here).
 */
package com.github.gzuliyujiang.oaid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceIdentifier {
    private static final String PREFS = "device_identifier";
    private static final String KEY_GUID = "guid";
    private static volatile String oaid;

    private DeviceIdentifier() {
    }

    /** Asks the device for its OAID once; a device with no identifier service leaves it empty. */
    public static void register(Application application) {
        // The OAID is never fetched here and always stays empty; the library's register asks the
        // device's identifier service for it.
        if (oaid == null) {
            oaid = "";
        }
    }

    public static String getGUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString(KEY_GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_GUID, guid).apply();
        }
        return guid;
    }

    public static String getOAID(Context context) {
        return oaid == null ? "" : oaid;
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getIMEI(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
