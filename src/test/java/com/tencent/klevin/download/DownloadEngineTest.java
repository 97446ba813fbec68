/*
 * Drives the download engine against a local server serving a file of seeded random bytes,
 * covering completion, pause and ranged resume, deletion, argument and network checks, reload
 * after a reset, and the compliance dialog reached through ReportUtils. Each status the engine
 * reports is pushed by a listener into a blocking queue. await and statusesUntil read that queue
 * with a 20 s wait per item, so they also fix the order the test checks statuses in. Network
 * changes are made by setting the shadow connectivity state and broadcasting CONNECTIVITY_ACTION.
 */
package com.tencent.klevin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.adserver.AdServer;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.R;
import com.tencent.klevin.SdkReset;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.ApkDownloadInfo;
import com.tencent.klevin.ads.view.ComplianceDialogActivity;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.utils.ReportUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    private static final String NAME = "game.apk";
    /**
     * A blocking queue lets the test thread wait for statuses that the listener adds from the
     * engine's side.
     */
    private final BlockingQueue<TaskInfo> statuses = new LinkedBlockingQueue<>();
    private AdServer server;
    private Application app;
    private byte[] apk;
    private String url;

    @Before
    public void setUp() throws Exception {
        SdkReset.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        // 1024 * 1024 + 123 = 1,048,699 bytes; seed 3 makes the content the same on every run.
        apk = new byte[1024 * 1024 + 123];
        new Random(3).nextBytes(apk);
        url = server.addFile(NAME, apk);
        start();
    }

    @After
    public void tearDown() {
        // Removes this test's listener before the server goes away.
        manager().clearListeners();
        server.stop();
    }

    private void start() {
        KlevinManager.init(app, new KlevinConfig.Builder().appId("30008").serverUrl(server.url()).build());
        // Clearing first means a second start() in the same test leaves one listener, not two.
        manager().clearListeners();
        manager().addListener((status, info) -> statuses.add(info));
    }

    private static DownloadEngine manager() {
        return DownloadManager.getInstance();
    }

    private TaskInfo await(DownloadStatus status, int percent) throws InterruptedException {
        while (true) {
            // Entries that do not match are discarded, so a later await cannot see them; a null
            // after 20 s fails with "no <status>".
            TaskInfo info = statuses.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + status, info);
            if (info.status == status && info.progress >= percent) {
                return info;
            }
        }
    }

    private List<DownloadStatus> statusesUntil(DownloadStatus last) throws InterruptedException {
        List<DownloadStatus> seen = new ArrayList<>();
        // Consecutive repeats collapse, so a run of PROGRESS updates appears once; reading stops
        // at the first occurrence of last.
        while (seen.isEmpty() || seen.get(seen.size() - 1) != last) {
            TaskInfo info = statuses.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + last + " after " + seen, info);
            if (seen.isEmpty() || seen.get(seen.size() - 1) != info.status) {
                seen.add(info.status);
            }
        }
        return seen;
    }

    private void setNetwork(int type, boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets receivers of the broadcast run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadCompletesWithTheServersBytesAndItsStatusesInOrder() throws Exception {
        // 0 is returned when the start is accepted.
        assertEquals(0, manager().startDownload(url, NAME));
        assertEquals(List.of(DownloadStatus.CREATE, DownloadStatus.START, DownloadStatus.PROGRESS,
                DownloadStatus.COMPLETE), statusesUntil(DownloadStatus.COMPLETE));
        TaskInfo done = manager().queryTask(url, NAME);
        assertTrue(done.isFileValid());
        assertEquals(100, done.progress);
        assertArrayEquals(apk, Files.readAllBytes(new File(done.savePath).toPath()));
        // No ".tmp" file is left beside the finished one.
        assertFalse(new File(done.savePath + ".tmp").exists());
    }

    @Test
    public void aPausedDownloadResumesByRangeAndDeleteRemovesTaskAndFile() throws Exception {
        // Serving is slowed so that a pause can land before the end, which the check below
        // confirms.
        server.throttle(40);
        manager().startDownload(url, NAME);
        await(DownloadStatus.PROGRESS, 20);
        manager().pauseDownload(url, NAME);
        long paused = await(DownloadStatus.PAUSE, 0).currentBytes;
        assertTrue(paused > 0 && paused < apk.length);

        server.throttle(0);
        manager().startDownload(url, NAME);
        TaskInfo done = await(DownloadStatus.COMPLETE, 100);
        // The resume asks for the rest of the file, e.g. a pause at 300000 gives
        // "bytes=300000-1048698", the end being length - 1.
        assertTrue(server.requests().contains("GET /files/" + NAME + " [Range: bytes=" + paused + "-"
                + (apk.length - 1) + "]"));
        assertArrayEquals(apk, Files.readAllBytes(new File(done.savePath).toPath()));

        manager().deleteDownload(url, NAME);
        await(DownloadStatus.DELETE, 0);
        // The file may be removed after the DELETE status, so this polls for up to about 1 s.
        for (int i = 0; i < 50 && new File(done.savePath).exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(new File(done.savePath).exists());
        assertNull(manager().queryTask(url, NAME));
    }

    @Test
    public void urlsAndTheNetworkAreCheckedBeforeATaskIsMade() {
        // Each bad input has its own code: an empty url, a non-http scheme, a null argument and no
        // network; none of them makes a task.
        assertEquals(-10024, manager().startDownload("", NAME));
        assertEquals(-10025, manager().startDownload("ftp://127.0.0.1/game.apk", NAME));
        assertEquals(-10026, manager().startDownload(null));
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(-10027, manager().startDownload(url, NAME));
        assertTrue(manager().getAllTasks().isEmpty());
    }

    @Test
    public void aFinishedTaskWhoseFileIsGoneDownloadsAgainAndA404OrABrokenStreamFails() throws Exception {
        manager().startDownload(url, NAME);
        TaskInfo done = await(DownloadStatus.COMPLETE, 100);
        // A finished task whose file is deleted reports RESTART, not CREATE, when started again.
        assertTrue(new File(done.savePath).delete());
        manager().startDownload(url, NAME);
        assertEquals(List.of(DownloadStatus.RESTART, DownloadStatus.START, DownloadStatus.PROGRESS,
                DownloadStatus.COMPLETE), statusesUntil(DownloadStatus.COMPLETE));
        assertArrayEquals(apk, Files.readAllBytes(new File(done.savePath).toPath()));

        // A missing file fails without any PROGRESS.
        manager().startDownload(server.url() + "files/missing.apk", "missing.apk");
        assertEquals(List.of(DownloadStatus.CREATE, DownloadStatus.START, DownloadStatus.FAILED),
                statusesUntil(DownloadStatus.FAILED));

        server.cutFiles(200000);
        manager().startDownload(server.addFile("short.apk", apk), "short.apk");
        // Cut off at 200000 bytes, the body gives some progress and then FAILED rather than
        // COMPLETE.
        assertEquals("a body that stops short is no finished file", List.of(DownloadStatus.CREATE,
                DownloadStatus.START, DownloadStatus.PROGRESS, DownloadStatus.FAILED),
                statusesUntil(DownloadStatus.FAILED));
    }

    @Test
    public void unfinishedTasksAreLoadedAgainWhenTheManagerIsMadeAgain() throws Exception {
        server.throttle(40);
        manager().startDownload(url, NAME);
        await(DownloadStatus.PROGRESS, 20);
        manager().pauseDownload(url, NAME);
        long paused = await(DownloadStatus.PAUSE, 0).currentBytes;

        server.throttle(0);
        // After the reset and re-init the paused task finishes with no startDownload call,
        // resuming with a Range request from the paused byte.
        SdkReset.newProcess();
        start();
        TaskInfo done = await(DownloadStatus.COMPLETE, 100);
        assertTrue(server.requests().contains("GET /files/" + NAME + " [Range: bytes=" + paused + "-"
                + (apk.length - 1) + "]"));
        assertArrayEquals(apk, Files.readAllBytes(new File(done.savePath).toPath()));
    }

    @Test
    public void losingTheNetworkPausesWhatRunsAndItsReturnResumes() throws Exception {
        // Starting from a connected network makes the later disconnect a real change.
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        server.throttle(40);
        manager().startDownload(url, NAME);
        await(DownloadStatus.PROGRESS, 10);
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        long paused = await(DownloadStatus.PAUSE, 0).currentBytes;
        assertTrue(paused < apk.length);

        server.throttle(0);
        // Reconnecting resumes the paused task without another startDownload.
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        TaskInfo done = await(DownloadStatus.COMPLETE, 100);
        assertArrayEquals(apk, Files.readAllBytes(new File(done.savePath).toPath()));
    }

    @Test
    public void theComplianceDialogShowsTheAdsFactsAndItsButtonStartsTheDownload() throws Exception {
        AdInfo adInfo = new AdInfo("req-7", 30008, server.ad(201));
        adInfo.parse();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog switch is on, yet downloadDirectly(true) skips it.
        AdStrategyConfig.getInstance().parseConfig("{\"ad_site_status\":{\"ad_download_diog\":1}}");
        ReportUtils.startDownload(new ApkDownloadInfo.Builder(activity).url(url).adInfo(adInfo).downloadDirectly(true)
                .build());
        assertNull("a direct download opens no dialog", shadowOf(activity).getNextStartedActivity());
        TaskInfo done = await(DownloadStatus.COMPLETE, 100);
        ReportUtils.startDownload(new ApkDownloadInfo.Builder(activity).url(url).adInfo(adInfo).downloadDirectly(true)
                .build());
        assertEquals("asking again for a finished app downloads it again", List.of(DownloadStatus.RESTART,
                DownloadStatus.START, DownloadStatus.PROGRESS, DownloadStatus.COMPLETE),
                statusesUntil(DownloadStatus.COMPLETE));
        assertArrayEquals(apk, Files.readAllBytes(new File(done.savePath).toPath()));
        manager().deleteDownload(url, NAME);
        await(DownloadStatus.DELETE, 0);

        // Without downloadDirectly the dialog activity starts and no task exists until its button
        // is clicked.
        ReportUtils.startDownload(new ApkDownloadInfo.Builder(activity).url(url).adInfo(adInfo).build());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComplianceDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(manager().getAllTasks().isEmpty());
        ComplianceDialogActivity dialog = Robolectric.buildActivity(ComplianceDialogActivity.class, intent).setup().get();
        assertEquals("Game 201", ((TextView) dialog.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("Example Games", ((TextView) dialog.findViewById(R.id.tv_app_developer)).getText().toString());
        assertEquals("1.0.201", ((TextView) dialog.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals("2026-12-01", ((TextView) dialog.findViewById(R.id.tv_app_updatetime)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_wifi_tips).getVisibility());

        dialog.findViewById(R.id.btn_single).performClick();
        assertTrue(dialog.isFinishing());
        await(DownloadStatus.COMPLETE, 100);
        // The started task carries the ad's request id in its extras.
        assertEquals("req-7", manager().getAllTasks().get(0).getExtras().get("requestId"));
    }
}
