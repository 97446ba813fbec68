/*
 * Creates the key_value table: an AUTOINCREMENT id, key_string and value_string text, and three
 * spare text columns; IF NOT EXISTS makes repeat calls harmless.
 */
package com.tencent.klevin.ads.db;

import android.database.sqlite.SQLiteDatabase;

public class KeyValueTable {
    // table name
    public static String KEY_VALUE_TABLE = "key_value";
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_VALUE_TABLE + "("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "key_string TEXT,"
                + "value_string TEXT,"
                + "extra1 TEXT,"
                + "extra2 TEXT,"
                + "extra3 TEXT"
                + ")");
    }
}
