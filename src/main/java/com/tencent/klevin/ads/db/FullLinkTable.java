/*
 * Creates the fullLink_template table behind FullLinkDao; IF NOT EXISTS makes repeat calls
 * harmless.
 */
package com.tencent.klevin.ads.db;

import android.database.sqlite.SQLiteDatabase;

public class FullLinkTable {
    public static String FULL_LINK_TABLE = "fullLink_template";

    static void createTable(SQLiteDatabase db) {
        // nanoTime is UNIQUE NOT NULL, so it identifies a row for the DAO's deletes and a
        // duplicate insert fails; the column order here matches FullLinkDao.getColumns.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FULL_LINK_TABLE + "("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgtimestamp TIMESTAMP NOT NULL,"
                + "module TEXT,"
                + "requestId TEXT,"
                + "cmd TEXT,"
                + "resultCode TEXT,"
                + "errMsg TEXT,"
                + "param TEXT,"
                + "logLevel INTEGER,"
                + "message TEXT,"
                + "reportState TEXT,"
                + "costTime INTEGER,"
                + "posId LONG,"
                + "adCount INTEGER,"
                + "adRewardTrigger INTEGER,"
                + "nanoTime TEXT UNIQUE NOT NULL"
                + ")");
    }
}
