package com.tencent.klevin.ads.db;

import com.tencent.klevin.base.db.DbEntry;

import java.util.List;

/**
 * Database entry with a key, value, keyword and category lists, extra text and a timestamp; id
 * defaults to 0 until set.
 */
public class ResourceEntry implements DbEntry {

    private int id;
    private String key;
    private String value;
    private List<String> keywords;
    private List<String> categories;
    private String extra;
    private long timestamp;

    public ResourceEntry() {

    }

    /**
     * The lists are stored as given, so later changes by the caller show through this entry.
     */
    public ResourceEntry(String key, String value, List<String> keywords, List<String> categories,
                         String extra, long timestamp) {
        this.key = key;
        this.value = value;
        this.keywords = keywords;
        this.categories = categories;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
