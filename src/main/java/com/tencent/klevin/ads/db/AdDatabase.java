/*
 * Single SQLite helper for the ad SDK's "klevin_ad.db" file at schema version 3, holding one DAO
 * per table in a map keyed by table name. getInstance builds the instance once with double-checked
 * locking. createTables asks each DAO to create its table inside one transaction. upgradeDatabase
 * applies the version steps in order. initTables hands this helper to every DAO once, and the
 * typed getters look a DAO up by its table name. Each getter returns null when the entry is absent
 * or is of another type.
 */
package com.tencent.klevin.ads.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.db.BaseDao;
import com.tencent.klevin.base.db.BaseDbHelper;

import java.util.HashMap;
import java.util.Map;

public class AdDatabase extends BaseDbHelper {

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly constructed helper.
     */
    private static volatile AdDatabase instance = null;
    /**
     * True while the DAOs still need init; initTables clears it after the first run.
     */
    private static volatile boolean tablesNeedInit = true;
    /**
     * Filled only in the constructor with the four DAOs, hence the initial capacity of 4; every
     * loop and getter below reads from this map.
     */
    private Map<String, BaseDao> tables = new HashMap<>(4);

    private AdDatabase(Context context) {
        // The application context is passed instead of the caller's context, so the singleton does
        // not keep an Activity alive. Version 3 must stay in step with the last branch in
        // upgradeDatabase.
        super(context.getApplicationContext(), "klevin_ad.db", null, 3);
        tables.put(FullLinkTable.FULL_LINK_TABLE, new FullLinkDao());
        tables.put(WebTemplateTable.tableName, new WebTemplateDao());
        tables.put(AdInfoTable.AD_INFO_TABLE, new AdInfoDao());
        tables.put(KeyValueTable.KEY_VALUE_TABLE, new KeyValueDao());
    }

    public static AdDatabase getInstance(Context context) {
        // The first check skips the lock once the instance exists; the second check, under the
        // lock, stops a second thread that was waiting from creating another instance.
        if (instance == null) {
            synchronized (AdDatabase.class) {
                if (instance == null) {
                    instance = new AdDatabase(context);
                }
            }
        }
        return instance;
    }

    public void initTables() {
        // The flag is static and is cleared only after every DAO has been initialized, so later
        // calls return at once.
        if (!tablesNeedInit) {
            return;
        }
        for (BaseDao dao : tables.values()) {
            if (dao != null) {
                dao.init(this);
            }
        }
        tablesNeedInit = false;
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        if (db == null) {
            ARMLog.e("KLEVINSDK_db", "createTables failed, db is null");
            return;
        }
        try {
            // If any createTable throws SQLException, setTransactionSuccessful is skipped and
            // endTransaction rolls back, so the tables are created all together or not at all. The
            // error is only logged and not rethrown.
            db.beginTransaction();
            for (BaseDao dao : tables.values()) {
                dao.createTable(db);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            ARMLog.e("KLEVINSDK_db", "createTables failed: " + e.getMessage(), e);
        } finally {
            endTransactionSafely(db);
        }
    }

    @Override
    protected void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        ARMLog.d("KLEVINSDK_db", "upgradeDatabase oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        // Steps run in order. For example, oldVersion 1 runs V1ToV2, becomes 2, then runs V2ToV3.
        // oldVersion 2 runs only V2ToV3, and oldVersion 3 runs neither.
        if (oldVersion < 2) {
            upgradeV1ToV2(db);
            oldVersion++;
        }
        if (oldVersion < 3) {
            upgradeV2ToV3(db);
        }
    }

    @Override
    protected void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void upgradeV1ToV2(SQLiteDatabase db) {
        // A failure is logged and swallowed, so upgradeDatabase still goes on to the next step.
        try {
            WebTemplateTable.createTable(db);
            ARMLog.d("KLEVINSDK_db", "upgradeDatabaseV1ToV2 success");
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_db", "upgradeDatabaseV1ToV2 failed, error: " + e.getMessage());
        }
    }

    private void upgradeV2ToV3(SQLiteDatabase db) {
        try {
            AdInfoTable.createTable(db);
            KeyValueTable.createTable(db);
            ARMLog.d("KLEVINSDK_db", "upgradeDatabaseV2ToV3 success");
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_db", "upgradeDatabaseV2ToV3 failed, error: " + e.getMessage());
        }
    }

    public FullLinkDao getFullLinkDao() {
        BaseDao dao = tables.get(FullLinkTable.FULL_LINK_TABLE);
        if (dao instanceof FullLinkDao) {
            return (FullLinkDao) dao;
        }
        return null;
    }

    public WebTemplateDao getWebTemplateDao() {

        // Same result as the other getters: null when the key is absent or the stored DAO is of
        // another type.
        if (tables.containsKey(WebTemplateTable.tableName)) {
            BaseDao dao = tables.get(WebTemplateTable.tableName);
            if (dao instanceof WebTemplateDao) {
                return (WebTemplateDao) dao;
            }
        }
        return null;
    }

    public AdInfoDao getAdInfoDao() {
        BaseDao dao = tables.get(AdInfoTable.AD_INFO_TABLE);
        if (dao instanceof AdInfoDao) {
            return (AdInfoDao) dao;
        }
        return null;
    }

    public KeyValueDao getKeyValueDao() {
        BaseDao dao = tables.get(KeyValueTable.KEY_VALUE_TABLE);
        if (dao instanceof KeyValueDao) {
            return (KeyValueDao) dao;
        }
        return null;
    }

    private void endTransactionSafely(SQLiteDatabase db) {
        // Wrapped in its own try so an exception from endTransaction is logged instead of escaping
        // the finally block in createTables.
        try {
            db.endTransaction();
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_db", "endTransaction exception", e);
        }
    }

}
