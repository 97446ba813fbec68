package com.tencent.klevin.base.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite database: subclasses create, upgrade and downgrade its tables. One connection is shared by every
 * DAO for the life of the process, so close() ends a cursor and leaves the database open.
 */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

    public BaseDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeDatabase(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overridden so a lower version goes to the subclass; SQLiteOpenHelper's own onDowngrade
        // throws.
        downgradeDatabase(db, oldVersion, newVersion);
    }

    /**
     * db is ignored, since the connection is shared by every DAO and stays open. The cursor is
     * closed only if it is still open.
     */
    public void close(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
