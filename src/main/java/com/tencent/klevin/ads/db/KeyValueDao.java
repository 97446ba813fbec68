/*
 * Maps KeyValueRecord objects to rows of the key-value table and back through BaseDao's hooks,
 * with "id" as the primary key. Lookups by key run BaseDao.query with a key_string filter and keep
 * the last row of the result. getValue turns "no row" into an empty string, and countByKey counts
 * the rows that carry a key.
 */
package com.tencent.klevin.ads.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.klevin.base.db.BaseDao;
import com.tencent.klevin.base.db.DbEntry;

import java.util.List;

public class KeyValueDao extends BaseDao {

    @Override
    protected ContentValues toContentValues(DbEntry info) {
        return toContentValues((KeyValueRecord) info);
    }

    @Override
    protected DbEntry cursorToEntity(Cursor cursor) {
        return fromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return KeyValueTable.KEY_VALUE_TABLE;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        KeyValueTable.createTable(db);
    }

    @Override
    protected String getPrimaryKey() {
        return "id";
    }

    /**
     * Reads by position, so indexes 0 to 3 depend on the order of names in columns(); the two must
     * change together.
     */
    protected KeyValueRecord fromCursor(Cursor cursor) {
        KeyValueRecord entry = new KeyValueRecord();
        entry.setId(cursor.getInt(0));
        entry.setKey(cursor.getString(1));
        entry.setValue(cursor.getString(2));
        entry.setExtra(cursor.getString(3));
        return entry;
    }

    /**
     * id is not written, so its value is left to the database. A null entry gives an empty
     * ContentValues instead of throwing.
     */
    protected ContentValues toContentValues(KeyValueRecord entry) {
        ContentValues contentValues = new ContentValues();
        if (entry == null) {
            return contentValues;
        }
        contentValues.put("key_string", entry.getKey());
        contentValues.put("value_string", entry.getValue());
        contentValues.put("extra1", entry.getExtra());
        return contentValues;
    }

    public String getValue(String key) {
        KeyValueRecord record = queryLast("key_string", key);
        // An empty string means no matching row, but a row whose value is null still returns null.
        return record == null ? "" : record.getValue();
    }

    public KeyValueRecord getEntry(String key) {
        return queryLast("key_string", key);
    }

    public int countByKey(String key) {
        // A null or empty key returns 0 without querying the table.
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        return count("key_string=?", new String[]{key});
    }

    // Returns the most recent matching row, or null when nothing matches.
    private KeyValueRecord queryLast(String field, String value) {
        // When several rows share a key, the final list element wins; for example, with three
        // matches the element at index 2 is returned.
        List<KeyValueRecord> entityList = query(columns(),
                field + "=?", new String[]{value}, null);
        if (entityList != null && !entityList.isEmpty()) {
            return entityList.get(entityList.size() - 1);
        }
        return null;
    }

    private String[] columns() {
        return new String[]{
                "id",
                "key_string",
                "value_string",
                "extra1",
        };
    }

}
