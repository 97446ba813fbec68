/*
 * Stores full-link log records, each a Logreport.MsgItem plus a nanoTime key, in the
 * fullLink_template table and reads them back. Reads map cursor columns by position in getColumns
 * order and mark every loaded record as reported. Batch writes in insertRecords skip reported
 * records, so loaded rows are not stored a second time. Deletion goes by nanoTime, either one
 * value or an IN list. insertRecords uses one compiled statement inside a single transaction
 * instead of BaseDao's per-row writes, so a batch is stored whole or not at all.
 */
package com.tencent.klevin.ads.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.klevin.base.db.BaseDao;
import com.tencent.klevin.base.db.DbEntry;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.util.Arrays;
import java.util.List;

public class FullLinkDao extends BaseDao {

    @Override
    protected ContentValues toContentValues(DbEntry dbEntry) {
        return recordToValues((FullLinkRecord)dbEntry);
    }

    @Override
    protected DbEntry cursorToEntity(Cursor cursor) {
        return cursorToRecord(cursor);
    }

    @Override
    protected String getTableName() {
        return FullLinkTable.FULL_LINK_TABLE;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        FullLinkTable.createTable(db);
    }

    @Override
    protected String getPrimaryKey() {
        return "id";
    }

    protected FullLinkRecord cursorToRecord(Cursor cursor) {
        FullLinkRecord fullLinkRecord = new FullLinkRecord();
        // Indexes 0 to 15 follow getColumns; costTime sits at 11, before the position columns 12
        // to 14, matching that list rather than the field order here.
        fullLinkRecord.setId(cursor.getInt(0));
        Logreport.MsgItem item = new Logreport.MsgItem();
        item.msgTimestamp = cursor.getLong(1);
        item.module = cursor.getString(2);
        item.requestId = cursor.getString(3);
        item.cmd = cursor.getString(4);
        item.resultCode = cursor.getString(5);
        item.errMsg = cursor.getString(6);
        item.param = cursor.getString(7);
        item.logLevel = cursor.getInt(8);
        item.message = cursor.getString(9);
        item.reportState = cursor.getString(10);
        // A Position is always built, so rows stored without one still come back with a Position
        // object.
        item.positions = cursorToPosition(cursor);
        item.costTime = cursor.getInt(11);
        fullLinkRecord.setMsgItem(item);
        fullLinkRecord.setNanoTime(cursor.getString(15));
        // Marking loaded records as reported keeps insertRecords from writing them back as new
        // rows.
        fullLinkRecord.setReported(true);
        return fullLinkRecord;
    }

    private Sspservice.Position cursorToPosition(Cursor cursor) {
        Sspservice.Position position = new Sspservice.Position();
        position.posId = cursor.getLong(12);
        position.adCount = cursor.getInt(13);
        position.adRewardTrigger = cursor.getInt(14);
        return position;
    }

    protected ContentValues recordToValues(FullLinkRecord fullLinkRecord) {
        ContentValues contentValues = new ContentValues();
        // Without a MsgItem only nanoTime is put; the table declares msgtimestamp NOT NULL, so
        // such values can't form a valid insert.
        if (fullLinkRecord.getMsgItem() != null) {
            Logreport.MsgItem item = fullLinkRecord.getMsgItem();
            contentValues.put("msgtimestamp", item.msgTimestamp);
            contentValues.put("module", item.module);
            contentValues.put("requestId", item.requestId);
            contentValues.put("cmd", item.cmd);
            contentValues.put("resultCode", item.resultCode);
            contentValues.put("errMsg", item.errMsg);
            contentValues.put("param", item.param);
            contentValues.put("logLevel", item.logLevel);
            contentValues.put("message", item.message);
            contentValues.put("reportState", item.reportState);
            // When positions is null the three position columns are left out.
            putPosition(item.positions, contentValues);
            contentValues.put("costTime", item.costTime);
        }
        contentValues.put("nanoTime", fullLinkRecord.getNanoTime());

        return contentValues;
    }

    public List<FullLinkRecord> queryAll() {
        // With no selection every row comes back, in whatever order the base query gives.
        return query(getColumns(), null, null, null);
    }

    //full link table columns
    private String[] getColumns() {
        // Order matters: cursorToRecord reads by these positions, and buildInsertSql turns list
        // index i into bind index i+1, which the bind calls in insertRecords rely on.
        return new String[]{"id",
                "msgtimestamp", "module", "requestId",
                "cmd", "resultCode", "errMsg",
                "param", "logLevel", "message",
                "reportState", "costTime", "posId", "adCount",
                "adRewardTrigger", "nanoTime"};
    }

    private void putPosition(Sspservice.Position position, ContentValues contentValues) {
        if (position == null) {
            return;
        }
        contentValues.put("posId", position.posId);
        contentValues.put("adCount", position.adCount);
        contentValues.put("adRewardTrigger", position.adRewardTrigger);
    }

    public int deleteByNanoTime(String nanoTime) {
        // A null or empty nanoTime returns 0 without touching the database.
        if (TextUtils.isEmpty(nanoTime)) {
            return 0;
        }
        return delete("nanoTime=?", new String[]{nanoTime});
    }

    public int deleteRecords(List<FullLinkRecord> records) {
        if (records == null || records.isEmpty()) {
            return 0;
        }

        // The values are written into the selection text itself, so no argument array is passed.
        String selection = buildInClause(records);
        return delete(selection, null);
    }

    private String buildInClause(List<FullLinkRecord> records) {
        StringBuilder sb = new StringBuilder();
        sb.append("nanoTime");
        sb.append(" in ");
        sb.append('(');
        for (FullLinkRecord record : records) {
            sb.append("'");
            sb.append(record.getNanoTime());
            sb.append("'");
            sb.append(",");
        }
        // For nanoTimes "1" and "2" the builder holds "nanoTime in ('1','2'," and this turns the
        // last comma into ")" to give "nanoTime in ('1','2')"; deleteRecords ensures the list is
        // non-empty, so that comma exists.
        sb.setCharAt(sb.length() - 1, ')');
        return sb.toString();
    }

    /**
     * Inserts unreported records in one transaction and returns how many were stored (none when
     * the batch rolls back).
     */
    public int insertRecords(List<FullLinkRecord> records) {
        // Returns 0 without any work when there is no helper or no records.
        if (dbHelper == null) {
            return 0;
        }
        if (records == null || records.size() <= 0) {
            return 0;
        }
        int successNum = 0;
        String tableName = getTableName();
        SQLiteDatabase db = null;
        SQLiteStatement insert = null;
        String[] columns = getColumns();
        // Yields INSERT INTO fullLink_template(id, msgtimestamp, ..., nanoTime)values(...) with 16
        // placeholders; index 1 (id) is never bound, so it stays null and AUTOINCREMENT assigns
        // the id.
        String insertSql = buildInsertSql(tableName, columns);
        try {
            db = dbHelper.getWritableDatabase();
            insert = db.compileStatement(insertSql);
            // The statement is compiled before the transaction begins, so a compile failure
            // reaches endTransactionQuietly with no transaction opened here.
            db.beginTransaction();

            for (FullLinkRecord fullLinkRecord : records) {
                // Null records, records already reported (such as ones loaded by queryAll) and
                // records without a MsgItem are skipped and not counted.
                if (fullLinkRecord == null || fullLinkRecord.isReported() || fullLinkRecord.getMsgItem() == null) {
                    continue;
                }
                Logreport.MsgItem msgItem = fullLinkRecord.getMsgItem();
                // Clearing first drops the previous record's bound values, so a record without a
                // position cannot inherit the last one's.
                insert.clearBindings();
                insert.bindLong(2, msgItem.msgTimestamp);
                insert.bindString(3, msgItem.module);
                insert.bindString(4, msgItem.requestId);
                insert.bindString(5, msgItem.cmd);
                insert.bindString(6, msgItem.resultCode);
                insert.bindString(7, msgItem.errMsg);
                insert.bindString(8, msgItem.param);
                insert.bindLong(9, msgItem.logLevel);
                insert.bindString(10, msgItem.message);
                insert.bindString(11, msgItem.reportState);
                insert.bindLong(12, msgItem.costTime);
                // Without positions, indexes 13 to 15 stay null, as clearBindings left them.
                if (msgItem.positions != null) {
                    Sspservice.Position position = msgItem.positions;
                    insert.bindLong(13, position.posId);
                    insert.bindLong(14, position.adCount);
                    insert.bindLong(15, position.adRewardTrigger);
                }
                // nanoTime is UNIQUE NOT NULL in the table, so a duplicate or missing value makes
                // this insert fail and sends the whole batch to the catch block.
                insert.bindString(16, fullLinkRecord.getNanoTime());
                insert.executeInsert();
                // Counts only rows actually inserted; skipped records don't add to it.
                successNum++;
            }

            // A failed insert skips this, and the finally block then rolls back every row in the
            // batch; its records stay unreported, so a later call writes them again.
            db.setTransactionSuccessful();
            // Flags change only once the whole batch has succeeded; every non-null record with a
            // MsgItem is flagged, including ones skipped as already reported.
            for (FullLinkRecord fullLinkRecord : records) {
                if (fullLinkRecord != null && fullLinkRecord.getMsgItem() != null) {
                    fullLinkRecord.setReported(true);
                }
            }
        } catch (Throwable t) {
            Log.e("FullLinkTableHelper", " insert to " + tableName + " failed", t);
            // The rollback in finally discards rows inserted before the failure, so the count is
            // reset to match.
            successNum = 0;
        } finally {
            if (insert != null) {
                insert.close();
            }
            endTransactionQuietly(db, tableName);
            dbHelper.close(db, null);
        }

        return successNum;
    }

    /**
     * For columns [id, cmd] Arrays.toString gives "[id, cmd]", the substring strips the brackets,
     * and the loop adds "?,?," whose last comma becomes ")", giving INSERT INTO t(id,
     * cmd)values(?,?).
     */
    private static String buildInsertSql(String tableName, String[] columns) {
        StringBuilder colsBuilder = new StringBuilder(Arrays.toString(columns));
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(tableName);
        sql.append('(');
        sql.append(colsBuilder.substring(1, colsBuilder.length() - 1));
        sql.append(")values(");
        for (int i = 0; i < columns.length; i++) {
            sql.append("?,");
        }
        sql.setCharAt(sql.length() - 1, ')');
        return sql.toString();
    }

    /**
     * Exceptions from endTransaction are logged rather than thrown, so the finally block still
     * goes on to close the database and insertRecords returns its count.
     */
    private void endTransactionQuietly(SQLiteDatabase db, String tableName) {
        if (db != null) {
            try {
                db.endTransaction();
            } catch (Exception ex) {
                Log.e("FullLinkTableHelper", " endTransaction " + tableName + " failed", ex);
            }
        }
    }
}
