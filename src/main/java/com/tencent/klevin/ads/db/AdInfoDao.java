/*
 * Maps ResourceEntry objects to rows of the ad_info table and back, on top of BaseDao's generic
 * query, delete and table hooks. Writes go through adInfoToValues, which flattens each tracking
 * URL list into one comma-joined string. Reads go through cursorToAdInfo, which reads columns by
 * position and splits those strings again. Lookups by package name and the purge of rows loaded
 * more than three hours ago use the column names that AdInfoTable creates.
 */
package com.tencent.klevin.ads.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.db.BaseDao;
import com.tencent.klevin.base.db.DbEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdInfoDao extends BaseDao {

    @Override
    protected ContentValues toContentValues(DbEntry dbEntry) {
        return adInfoToValues((ResourceEntry)dbEntry);
    }

    @Override
    protected DbEntry cursorToEntity(Cursor cursor) {
        return cursorToAdInfo(cursor);
    }

    @Override
    protected String getTableName() {
        return AdInfoTable.AD_INFO_TABLE;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        AdInfoTable.createTable(db);
    }

    @Override
    protected String getPrimaryKey() {
        return "id";
    }

    /**
     * cursor to ResourceEntry
     *
     * @param cursor cursor
     * @return ad info entry
     */
    protected ResourceEntry cursorToAdInfo(Cursor cursor) {
        // Indexes 0 to 5 follow the order of getColumns, so that list and these reads must change
        // together.
        ResourceEntry adEntry = new ResourceEntry();
        adEntry.setId(cursor.getInt(0));
        adEntry.setPackageName(cursor.getString(1));
        adEntry.setAppName(cursor.getString(2));
        adEntry.setImageUrl(cursor.getString(3));
        adEntry.setDownloadTrackUrls(splitUrls(cursor.getString(4)));
        adEntry.setInstallTrackUrls(splitUrls(cursor.getString(5)));
        return adEntry;
    }

    protected ContentValues adInfoToValues(ResourceEntry adEntry) {
        ContentValues contentValues = new ContentValues();
        // A null entry yields empty values rather than throwing.
        if (adEntry == null) {
            return contentValues;
        }
        // No id is put, so inserts get one from the table's AUTOINCREMENT key.
        contentValues.put("packageName", adEntry.getPackageName());
        contentValues.put("appName", adEntry.getAppName());
        contentValues.put("imageUrl", adEntry.getImageUrl());
        contentValues.put("downloadTrackUrls", joinUrls(adEntry.getDownloadTrackUrls()));
        contentValues.put("installTrackUrls", joinUrls(adEntry.getInstallTrackUrls()));

        return contentValues;
    }

    // String to urls
    private List<String> splitUrls(String value) {
        // Null or empty text gives an immutable empty list, which is also what the "" from
        // joinUrls reads back as.
        if (value == null || value.length() == 0) {
            return Collections.emptyList();
        }
        // Splitting "a,b" gives [a, b]; a URL that itself holds a comma comes back as two entries.
        String[] items = value.split(",");
        List<String> list = new ArrayList<>(items.length);
        list.addAll(Arrays.asList(items));
        return list;
    }

    // urls to String
    private String joinUrls(List<String> urlList) {
        if (urlList == null || urlList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String url : urlList) {
            sb.append(url);
            sb.append(",");
        }
        // For [a, b] the loop builds "a,b," and this drops the trailing comma to give "a,b"; the
        // list is non-empty here, so there is always a comma to drop.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public ResourceEntry getByPackageName(String packageName) {
        return queryFirst("packageName", packageName);
    }

    /**
     * Returns the last of the matching rows, in the order query returns them, or null when none
     * match.
     */
    private ResourceEntry queryFirst(String columnName, String value) {
        String selection = columnName + "=?";
        List<ResourceEntry> entries = query(getColumns(), selection, new String[]{value}, null);
        if (entries != null && !entries.isEmpty()) {
            return entries.get(entries.size() - 1);
        }
        return null;
    }

    // columns read back by queries
    private String[] getColumns() {
        return new String[]{"id",
                "packageName", "appName", "imageUrl",
                "downloadTrackUrls", "installTrackUrls"};
    }

    //delete expired ad package
    public int deleteExpired() {
        // 1000*60*60*3 is 10,800,000 ms, so rows whose loadTime is more than three hours old are
        // removed; a row with a null loadTime never matches the comparison.
        return delete("loadTime<?",
                new String[]{String.valueOf(System.currentTimeMillis() - 1000 * 60 * 60 * 3)});
    }

}
