/*
 * Holds one full-link log entry for FullLinkDao: the row id, the Logreport.MsgItem payload, the
 * nanoTime string that the table keeps unique and that deletes match on, and a reported flag. The
 * flag starts false, and FullLinkDao sets it on load and after a committed insert so that
 * insertRecords skips the entry.
 */
package com.tencent.klevin.ads.db;

import com.tencent.klevin.base.db.DbEntry;
import com.tencent.klevin.protocol.logreport.nano.Logreport;

public class FullLinkRecord implements DbEntry {
    private int id;
    private Logreport.MsgItem msgItem;
    private String nanoTime;
    private boolean reported;

    public FullLinkRecord() {
        this.reported = false;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public Logreport.MsgItem getMsgItem() {
        return msgItem;
    }

    public void setMsgItem(Logreport.MsgItem msgItem) {
        this.msgItem = msgItem;
    }

    public String getNanoTime() {
        return nanoTime;
    }

    public void setNanoTime(String nanoTime) {
        this.nanoTime = nanoTime;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }
}
