/*
 * Turns one event's fields into a Logreport.MsgItem and inserts it at once into the full-link
 * table; nothing is batched or sent here. The item carries wall-clock milliseconds as its time and
 * a strictly increasing nanoTime string as its key. Events reported before the SDK has a context
 * are dropped with a warning.
 */
package com.tencent.klevin.base.report;

import android.content.Context;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.db.AdDatabase;
import com.tencent.klevin.ads.db.FullLinkDao;
import com.tencent.klevin.ads.db.FullLinkRecord;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The full-link event log: each event is one Logreport.MsgItem, stored as a FullLinkRecord in the full-link table
 * under a nanoTime key that no other record of this process shares.
 */
public final class EventReporter {
    private static final String TAG = "KLEVINSDK_event";
    private static final AtomicLong LAST_NANO_TIME = new AtomicLong();

    private EventReporter() {
    }

    public static void report(String module, String requestId, String cmd, int resultCode, String errMsg,
                              String param, int logLevel, String message, String reportState,
                              Sspservice.Position position, int costTime) {
        Context context = KlevinSdk.getInstance().getContext();
        if (context == null) {
            ARMLog.w(TAG, "event " + cmd + " dropped, the SDK has not started");
            return;
        }
        Logreport.MsgItem item = new Logreport.MsgItem();
        item.msgTimestamp = System.currentTimeMillis();
        item.module = text(module);
        item.requestId = text(requestId);
        item.cmd = text(cmd);
        // Stored as decimal text, e.g. -1 becomes "-1".
        item.resultCode = String.valueOf(resultCode);
        item.errMsg = text(errMsg);
        item.param = text(param);
        item.logLevel = logLevel;
        item.message = text(message);
        item.reportState = text(reportState);
        item.positions = position;
        item.costTime = costTime;

        FullLinkRecord record = new FullLinkRecord();
        record.setMsgItem(item);
        // updateAndGet keeps each key above the last even when two calls read the same nanoTime:
        // with last at 1000, a nanoTime of 1000 gives 1001, while a nanoTime of 5000 gives 5000.
        // Because the update is atomic, this holds across threads.
        record.setNanoTime(String.valueOf(LAST_NANO_TIME.updateAndGet(last -> Math.max(last + 1, System.nanoTime()))));
        FullLinkDao dao = AdDatabase.getInstance(context).getFullLinkDao();
        // Without a DAO the record is discarded and nothing is logged.
        if (dao != null) {
            dao.insertRecords(Collections.singletonList(record));
        }
    }

    /**
     * Null becomes the empty string, so every string field of the item is set.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
