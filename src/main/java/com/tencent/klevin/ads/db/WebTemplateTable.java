/*
 * Defines the web_template table's schema. The Column enum pairs each column name with its cursor
 * position, and both createTable and WebTemplateDao rely on these values. IF NOT EXISTS makes
 * createTable safe to call on a database that already has the table.
 */
package com.tencent.klevin.ads.db;

import android.database.sqlite.SQLiteDatabase;

public class WebTemplateTable {

  static String tableName = "web_template";

  public enum Column {

    /**
     * Each index must equal that column's position in the DAO's projection, because fromCursor
     * reads by index.
     */
    ID(0, "id"),
    URL(1, "url"),
    CONTENT(2, "content"),
    ETAG(3, "etag"),
    CONTENT_SIZE(4, "contentSize");

    public final String columnName;
    public final int index;

    Column(int index, String columnName) {
      this.index = index;
      this.columnName = columnName;
    }
  }

  static void createTable(SQLiteDatabase db) {
    StringBuilder sql = new StringBuilder();
    // url is UNIQUE and NOT NULL, so the table holds at most one template per url. contentSize
    // falls back to 0 when an insert omits it.
    sql.append(
        "CREATE TABLE IF NOT EXISTS " + tableName + "(" +
            Column.ID.columnName + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Column.URL.columnName + " TEXT UNIQUE NOT NULL," +
            Column.CONTENT.columnName + " TEXT NOT NULL," +
            Column.ETAG.columnName + " TEXT," +
            Column.CONTENT_SIZE.columnName + " LONG NOT NULL DEFAULT 0)"
    );
    db.execSQL(sql.toString());
  }

}
