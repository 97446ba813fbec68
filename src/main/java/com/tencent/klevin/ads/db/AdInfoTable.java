/*
 * Creates the ad_info table that AdInfoDao reads and writes; IF NOT EXISTS makes the call harmless
 * when the table already exists.
 */
package com.tencent.klevin.ads.db;

import android.database.sqlite.SQLiteDatabase;

public class AdInfoTable {
    // table name
    public static String AD_INFO_TABLE = "ad_info";
    // creates the ad info table
    static void createTable(SQLiteDatabase db) {
        // AdInfoDao maps only the first six columns and filters its deletes on loadTime; the other
        // columns aren't read or written by it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AD_INFO_TABLE + "("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "packageName TEXT,"
                + "appName TEXT,"
                + "imageUrl TEXT,"
                + "downloadTrackUrls TEXT,"
                + "installTrackUrls TEXT,"
                + "requestId TEXT,"
                + "posID LONG,"
                + "loadTime TIMESTAMP,"
                + "isPresent INTEGER,"
                + "isCached INTEGER,"
                + "extra1 TEXT,"
                + "extra2 TEXT,"
                + "extra3 TEXT"
                + ")");
    }
}
