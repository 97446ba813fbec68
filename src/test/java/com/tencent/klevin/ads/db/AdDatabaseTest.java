/*
 * Checks the ad database's tables through their DAOs on a Robolectric SQLite store. The tables
 * covered are key-value rows, per-package ad info, web templates and full-link report records,
 * along with an upgrade from a version-one file and an event written by the reporter. Each test
 * starts from a reset SDK process, and open() must run before any DAO is used so that initTables
 * has set the tables up. record() builds full-link records that differ only in nanoTime and cmd.
 * The DAO treats nanoTime as unique within a batch.
 */
package com.tencent.klevin.ads.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdDatabaseTest {
    private Application app;

    @Before
    public void fresh() throws Exception {
        // The reset runs before the application is fetched, so every test starts from the same SDK
        // process state.
        SdkReset.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private AdDatabase open() {
        AdDatabase db = AdDatabase.getInstance(app);
        // getInstance hands back the shared database, and initTables must run before a DAO touches
        // it.
        db.initTables();
        return db;
    }

    private static FullLinkRecord record(String nanoTime, String cmd) {
        Logreport.MsgItem item = new Logreport.MsgItem();
        // The timestamp is fixed, so records built here differ only in nanoTime and cmd.
        item.msgTimestamp = 1700000000000L;
        item.cmd = cmd;
        FullLinkRecord record = new FullLinkRecord();
        record.setMsgItem(item);
        record.setNanoTime(nanoTime);
        return record;
    }

    @Test
    public void keyValueAndAdInfoRowsAreWrittenReadAndCounted() {
        AdDatabase db = open();
        KeyValueDao kv = db.getKeyValueDao();
        KeyValueRecord first = new KeyValueRecord("ticket", "a");
        assertTrue(kv.save(first));
        // Saving a new record returns true and fills in a positive row id.
        assertTrue(first.getId() > 0);
        // A second row under the same key is added, not merged: keys are not unique here, and
        // countByKey later sees 2.
        kv.save(new KeyValueRecord("ticket", "b"));
        first.setValue("a2");
        // first already has an id, so this save updates its row instead of adding a third.
        // getValue still returns "b" although "a2" was written later, so the read picks the
        // later-inserted row, not the latest update.
        kv.save(first);
        assertEquals("b", kv.getValue("ticket"));
        assertEquals(2, kv.countByKey("ticket"));
        // An empty key counts zero rows, and a key with no row reads as the empty string rather
        // than null.
        assertEquals(0, kv.countByKey(""));
        assertEquals("", kv.getValue("none"));

        AdInfoDao adInfo = db.getAdInfoDao();
        // The install track URLs are passed as null, and the read-back below turns them into an
        // empty list.
        adInfo.save(new ResourceEntry("com.example.game", "Game", Arrays.asList("https://d/1", "https://d/2"),
                null, "https://img/1", 0));
        ResourceEntry read = adInfo.getByPackageName("com.example.game");
        assertEquals("Game", read.getAppName());
        assertEquals(Arrays.asList("https://d/1", "https://d/2"), read.getDownloadTrackUrls());
        assertTrue(read.getInstallTrackUrls().isEmpty());
        assertEquals("rows without a load time never expire", 0, adInfo.deleteExpired());
    }

    @Test
    public void webTemplatesAreSavedByUrlAndUpdatedInPlace() {
        WebTemplateDao dao = open().getWebTemplateDao();
        WebTemplate template = new WebTemplate("https://t/201.html", "<html>1</html>", "\"e1\"");
        dao.save(template);
        // This constructor reuses the saved template's id, so save rewrites that row in place
        // instead of adding a second one for the same URL.
        WebTemplate update = new WebTemplate(template.getId(), "https://t/201.html", "<html>2</html>", "\"e2\"");
        dao.save(update);
        WebTemplate read = dao.getByUrl("https://t/201.html");
        assertEquals(template.getId(), read.getId());
        assertEquals("<html>2</html>", read.getContent());
        assertEquals("\"e2\"", read.getEtag());
        // Unlike KeyValueDao's missing key, which yields "", an unknown URL here yields null.
        assertNull(dao.getByUrl(""));
    }

    @Test
    public void insertRecordsSkipsReportedRecordsAndDeletesByNanoTime() {
        FullLinkDao dao = open().getFullLinkDao();
        FullLinkRecord reported = record("3", "old");
        reported.setReported(true);
        FullLinkRecord noItem = new FullLinkRecord();
        noItem.setNanoTime("4");
        FullLinkRecord placed = record("1", "a");
        placed.getMsgItem().positions = new Sspservice.Position();
        placed.getMsgItem().positions.posId = 30008;
        FullLinkRecord again = record("1", "b");
        // The batch mixes a reported record, a null entry, a record without a MsgItem, and two
        // records (placed and again) that both carry nanoTime "1".
        List<FullLinkRecord> records = Arrays.asList(placed, reported, null, noItem, again);
        // The two records sharing nanoTime "1" make the whole batch fail, so nothing is kept and
        // the count is 0.
        assertEquals("a batch with a duplicate nanoTime rolls back", 0, dao.insertRecords(records));
        assertTrue(dao.queryAll().isEmpty());
        again.setNanoTime("2");
        // Once again has nanoTime "2", only placed and again are written. The reported record, the
        // null and the record without an item are all skipped, giving 2.
        assertEquals("the rolled-back records are written on the next call", 2, dao.insertRecords(records));
        assertEquals("a record is written once", 0, dao.insertRecords(records));
        assertEquals(2, dao.queryAll().size());
        // queryAll returns placed first, so get(1) is again. Its MsgItem was built with no
        // positions, yet it reads back with a positions object whose posId is 0.
        assertEquals("a record without positions keeps none of the last one's", 0,
                dao.queryAll().get(1).getMsgItem().positions.posId);

        assertEquals(1, dao.deleteByNanoTime("1"));
        // deleteByNanoTime removed placed, so the list handed to deleteRecords holds only again,
        // and 1 row goes.
        assertEquals(1, dao.deleteRecords(dao.queryAll()));
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void aVersionOneDatabaseGetsTheLaterTables() {
        // This builds a version-one file by hand under the name the database opens, holding only
        // the full-link table.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("klevin_ad.db"), null);
        FullLinkTable.createTable(v1);
        v1.setVersion(1);
        v1.close();

        AdDatabase db = open();
        // Opening it upgrades the file to version 3. The saves and reads that follow show the web
        // template, key-value and ad info tables exist afterwards.
        assertEquals(3, db.getReadableDatabase().getVersion());
        db.getWebTemplateDao().save(new WebTemplate("https://t/1", "c", null));
        db.getKeyValueDao().save(new KeyValueRecord("k", "v"));
        db.getAdInfoDao().save(new ResourceEntry("p", "n", null, null, null, 0));
        assertEquals("c", db.getWebTemplateDao().getByUrl("https://t/1").getContent());
        assertEquals("v", db.getKeyValueDao().getValue("k"));
        assertEquals("n", db.getAdInfoDao().getByPackageName("p").getAppName());
    }

    @Test
    public void anEventReachesTheFullLinkTable() {
        // This event is reported before the SDK is initialized.
        EventReporter.report("NativeAD", "r1", "ad_show", 0, "", "{}", 0, "", "success", null, 0);
        // Nothing in the test listens on port 1, so only the locally stored records are checked.
        KlevinManager.init(app, new KlevinConfig.Builder().appId("1").serverUrl("http://127.0.0.1:1/").build());
        Sspservice.Position position = new Sspservice.Position();
        position.posId = 30008;
        position.adCount = 1;
        // The int result code 40003 is stored as the string "40003", posId 30008 comes from the
        // position, and 12 becomes costTime.
        EventReporter.report("WebDownload", "r2", "web_download_fail", 40003, "timeout", "{\"u\":1}", 0, "", "error",
                position, 12);
        // An event with null message, extra and position is still stored, making the second
        // record.
        EventReporter.report("WebDownload", "r2", "web_download_request", 0, null, null, 0, null, "start", null, 0);

        List<FullLinkRecord> records = AdDatabase.getInstance(app).getFullLinkDao().queryAll();
        assertEquals("an event before the start is dropped", 2, records.size());
        // Records come back in write order, so get(0) is the failure event.
        Logreport.MsgItem item = records.get(0).getMsgItem();
        assertEquals("r2", item.requestId);
        assertEquals("web_download_fail", item.cmd);
        assertEquals("40003", item.resultCode);
        assertEquals("timeout", item.errMsg);
        assertEquals(30008, item.positions.posId);
        assertEquals(12, item.costTime);
    }
}
