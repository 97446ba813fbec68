package com.tencent.klevin.base.db;

/**
 * A row of a table, known by its integer primary key.
 */
public interface DbEntry {
    /**
     * An id of 0 or less means the row is not stored yet, so save inserts it and sets the id.
     */
    int getId();

    void setId(int id);
}
