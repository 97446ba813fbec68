/*
 * Carries a string key and value, an extra string and, through DbEntry, an integer row id; every
 * field is a plain mutable value that starts null, or 0 for the id.
 */
package com.tencent.klevin.ads.db;

import com.tencent.klevin.base.db.DbEntry;

// key/value struct
public class KeyValueRecord implements DbEntry {
    private int id;
    private String key;
    private String value;
    private String extra;

    public KeyValueRecord() {
    }
    /**
     * Leaves extra null and id 0.
     */
    public KeyValueRecord(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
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
