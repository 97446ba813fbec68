package com.tencent.klevin.base.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.log.ARMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One table: subclasses map its rows to entries and back. Every read and write goes through the helper that init
 * hands over; before init they do nothing and return empty results. Errors are logged, not thrown.
 */
public abstract class BaseDao {
    private static final String TAG = "KLEVINSDK_db";

    protected BaseDbHelper dbHelper;

    public void init(BaseDbHelper helper) {
        this.dbHelper = helper;
    }

    public abstract void createTable(SQLiteDatabase db);

    protected abstract ContentValues toContentValues(DbEntry entry);

    protected abstract DbEntry cursorToEntity(Cursor cursor);

    protected abstract String getTableName();

    protected abstract String getPrimaryKey();

    /**
     * T is unchecked, so the caller must ask for the type cursorToEntity returns, or a
     * ClassCastException appears where an element is used. A failed query returns the rows read so
     * far.
     */
    @SuppressWarnings("unchecked")
    protected <T extends DbEntry> List<T> query(String[] columns, String selection, String[] selectionArgs,
                                                String orderBy) {
        List<T> entries = new ArrayList<>();
        if (dbHelper == null) {
            return entries;
        }
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(getTableName(), columns, selection, selectionArgs,
                    null, null, orderBy);
            while (cursor.moveToNext()) {
                entries.add((T) cursorToEntity(cursor));
            }
        } catch (Exception e) {
            ARMLog.e(TAG, "query " + getTableName() + " failed", e);
        } finally {
            // Only the cursor is closed; the shared database stays open.
            dbHelper.close(null, cursor);
        }
        return entries;
    }

    protected int delete(String selection, String[] selectionArgs) {
        if (dbHelper == null) {
            return 0;
        }
        try {
            // Returns the number of rows deleted. A null selection deletes every row.
            return dbHelper.getWritableDatabase().delete(getTableName(), selection, selectionArgs);
        } catch (Exception e) {
            ARMLog.e(TAG, "delete from " + getTableName() + " failed", e);
            return 0;
        }
    }

    protected int count(String selection, String[] selectionArgs) {
        if (dbHelper == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(getTableName(), new String[]{"COUNT(*)"}, selection,
                    selectionArgs, null, null, null);
            // COUNT(*) returns one row; the 0 covers a cursor with no rows.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            ARMLog.e(TAG, "count " + getTableName() + " failed", e);
            return 0;
        } finally {
            dbHelper.close(null, cursor);
        }
    }

    /**
     * Updates the row with the entry's id, or, for an entry not stored yet (id 0 or less) or whose row is gone,
     * inserts it and sets the new id on the entry. Returns false when nothing was written.
     */
    public boolean save(DbEntry entry) {
        if (dbHelper == null || entry == null) {
            return false;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = toContentValues(entry);
            // An update that touches no row, because that row was deleted, falls through to an
            // insert.
            if (entry.getId() > 0 && db.update(getTableName(), values, getPrimaryKey() + "=?",
                    new String[]{String.valueOf(entry.getId())}) > 0) {
                return true;
            }
            long id = db.insert(getTableName(), null, values);
            // insert returns -1 on failure, and then the entry keeps its old id.
            if (id == -1) {
                return false;
            }
            entry.setId((int) id);
            return true;
        } catch (Exception e) {
            ARMLog.e(TAG, "save to " + getTableName() + " failed", e);
            return false;
        }
    }
}
