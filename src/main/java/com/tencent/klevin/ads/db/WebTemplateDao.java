/*
 * Connects WebTemplate objects to the web_template table through BaseDao's hooks. Column names and
 * cursor positions come from the WebTemplateTable.Column enum. getByUrl runs a query on the url
 * column and returns the first match, or null when the url is empty or nothing matches.
 */
package com.tencent.klevin.ads.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.klevin.base.db.BaseDao;
import com.tencent.klevin.base.db.DbEntry;

import java.util.List;

public class WebTemplateDao extends BaseDao {

    @Override
    protected ContentValues toContentValues(DbEntry info) {
        return toContentValues((WebTemplate) info);
    }

    @Override
    protected DbEntry cursorToEntity(Cursor cursor) {
        return fromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return WebTemplateTable.tableName;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        WebTemplateTable.createTable(db);
    }

    @Override
    protected String getPrimaryKey() {
        return WebTemplateTable.Column.ID.columnName;
    }

    protected WebTemplate fromCursor(Cursor cursor) {
        // Cursor positions come from the enum indexes, which match because columns() lists the
        // columns in the same order, 0 to 4.
        int id = cursor.getInt(WebTemplateTable.Column.ID.index);
        String url = cursor.getString(WebTemplateTable.Column.URL.index);
        String content = cursor.getString(WebTemplateTable.Column.CONTENT.index);
        String etag = cursor.getString(WebTemplateTable.Column.ETAG.index);
        long contentSize = cursor.getLong(WebTemplateTable.Column.CONTENT_SIZE.index);
        return new WebTemplate(id, url, content, etag, contentSize);
    }

    /**
     * id is left out so the table's AUTOINCREMENT key assigns it. The record must be non-null,
     * because its getters are called directly.
     */
    protected ContentValues toContentValues(WebTemplate record) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(WebTemplateTable.Column.URL.columnName, record.getUrl());
        contentValues.put(WebTemplateTable.Column.CONTENT.columnName, record.getContent());
        contentValues.put(WebTemplateTable.Column.ETAG.columnName, record.getEtag());
        contentValues.put(WebTemplateTable.Column.CONTENT_SIZE.columnName, record.getContentSize());
        return contentValues;
    }

    public WebTemplate getByUrl(String url) {
        // A null or empty url returns null before any query is made.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Concatenating the enum constant gives its name "URL" rather than columnName "url"; the
        // filter still matches because SQLite treats column names case-insensitively.
        List<WebTemplate> records = query(columns(), WebTemplateTable.Column.URL + "=?",
                new String[]{url}, null);
        // The url column is UNIQUE, so at most one row can match, and index 0 is that row.
        return records != null && records.size() > 0 ? records.get(0) : null;
    }

    private String[] columns() {
        return new String[]{
                WebTemplateTable.Column.ID.columnName,
                WebTemplateTable.Column.URL.columnName,
                WebTemplateTable.Column.CONTENT.columnName,
                WebTemplateTable.Column.ETAG.columnName,
                WebTemplateTable.Column.CONTENT_SIZE.columnName,
        };
    }

}
