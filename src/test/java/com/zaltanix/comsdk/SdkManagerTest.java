/*
 * Robolectric tests that drive SdkActivity through its lifecycle and call SdkManager's public
 * methods, then check what arrives at the SDK class named in the manifest meta-data, the
 * UnityPlayer message list, the WeChat library's log, toasts and device identifiers. Before each
 * test, freshProcess clears the SdkManager singleton and both recorders. Meta-data is set before
 * startGame builds the activity, so it is in place when the game starts. Many assertions read
 * static state shared across the whole process: sentMessages, RecordingSdk.calls and
 * Constants.APP_ID.
 */
package com.zaltanix.comsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Bitmap.createBitmap and compress produce real PNG bytes, which the
 * WeChat image share below has to read back from disk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkManagerTest {
    /** An SDK class a manifest may name: UnitySdk that records the calls reaching it. */
    public static class RecordingSdk extends UnitySdk {
        /**
         * Static because the test never holds the instance that is built from the class name.
         * freshProcess empties it, so each test sees only its own calls.
         */
        static final List<String> calls = new ArrayList<>();

        /**
         * Only init calls through to UnitySdk, so its own setup still runs. Every other override
         * just records the call.
         */
        @Override public void init() { calls.add("init"); super.init(); }
        @Override public void onCreate(Bundle b) { calls.add("onCreate"); }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { calls.add("onWindowFocusChanged " + hasFocus); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onRestart() { calls.add("onRestart"); }
        @Override public void onNewIntent(Intent intent) { calls.add("onNewIntent " + intent.getAction()); }
        @Override public void onActivityResult(int request, int result, Intent intent) { calls.add("onActivityResult " + request); }
        /**
         * Returns 0, which is PackageManager.PERMISSION_GRANTED.
         */
        @Override public int checkPermission(String permission, int pid, int uid) { calls.add("checkPermission " + permission); return 0; }
        @Override public void onBackPressed() { calls.add("onBackPressed"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
    }

    @Before
    public void freshProcess() throws Exception {
        // Clears the private static singleton so that instance() belongs to the activity built in
        // this test. Without this, a manager left over from an earlier test or loop pass would
        // answer instead.
        Field instance = SdkManager.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.sentMessages.clear();
        RecordingSdk.calls.clear();
    }

    /**
     * Writes into the package info held by Robolectric's shadow package manager, so later
     * meta-data reads see this bundle. Passing null leaves the application with no meta-data at
     * all.
     */
    private static void setMetaData(Bundle metaData) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = metaData;
    }

    private static Bundle sdkClassName(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("sdk.class.name", name);
        return bundle;
    }

    private static ActivityController<SdkActivity> startGame() {
        return Robolectric.buildActivity(SdkActivity.class).setup();
    }

    /**
     * Collects the text after the prefix of each request line the WeChat library logs. For
     * example, "sendReq, req type = 2" gives "2".
     */
    private static List<String> wechatRequests() {
        List<String> types = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            if (item.msg.startsWith("sendReq, req type = ")) {
                types.add(item.msg.substring("sendReq, req type = ".length()));
            }
        }
        return types;
    }

    @Test
    public void createsTheSdkClassNamedByMetaDataAndForwardsTheActivityLifecycle() {
        setMetaData(sdkClassName(RecordingSdk.class.getName()));
        ActivityController<SdkActivity> game = startGame();
        SdkActivity activity = game.get();
        assertEquals(activity, SdkManager.instance().getActivity());
        // restart() then resume() produces the second onStart and onResume in the expected list.
        // Focus is reported after that resume.
        game.pause().stop().restart().resume().windowFocusChanged(true);
        game.newIntent(new Intent("open"));
        activity.startActivityForResult(new Intent("pick"), 7);
        // The shadow matches this intent to the startActivityForResult call above and recovers
        // request code 7, which is the value RecordingSdk records. The result code here is also 7,
        // and the result intent is null.
        shadowOf(activity).receiveResult(new Intent("pick"), 7, null);
        activity.checkPermission(Manifest.permission.CAMERA, 1, 2);
        activity.onBackPressed();
        game.pause().stop().destroy();

        // assertEquals on lists checks the exact order as well as the contents, including the two
        // onStart/onResume pairs and the two onPause/onStop pairs.
        List<String> expected = List.of("init", "onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart",
                "onStart", "onResume", "onWindowFocusChanged true", "onNewIntent open", "onActivityResult 7",
                "checkPermission android.permission.CAMERA", "onBackPressed", "onPause", "onStop", "onDestroy");
        assertEquals(expected, RecordingSdk.calls);
    }

    @Test
    public void quitGameReachesUnityAsAFailedQuit() {
        startGame();
        // No meta-data is set in this test, and quitting sends exactly one message: object
        // "Client", method "OnSdkQuitCallBack", argument "1".
        SdkManager.instance().quitGame();
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[] {"Client", "OnSdkQuitCallBack", "1"}, UnityPlayer.sentMessages.get(0));
    }

    @Test
    public void fallsBackToUnitySdkWhenTheNamedClassCannotBeMade() throws Exception {
        // Four ways the class cannot be made: a bundle without the key, no meta-data at all, a
        // name that does not exist, and an existing class that is not a UnitySdk. Each must still
        // produce one quit callback.
        Bundle[] manifests = {new Bundle(), null, sdkClassName("com.zaltanix.comsdk.NoSuchSdk"),
                sdkClassName("java.lang.Object")};
        for (Bundle metaData : manifests) {
            // Needed on every pass: otherwise instance() would return the first pass's manager and
            // sentMessages would grow past one.
            freshProcess();
            setMetaData(metaData);
            startGame();
            SdkManager.instance().quitGame();
            assertEquals(1, UnityPlayer.sentMessages.size());
            assertEquals("OnSdkQuitCallBack", UnityPlayer.sentMessages.get(0)[1]);
        }
        // RecordingSdk is never named in this loop, so any recorded call would mean a manager had
        // been built from the wrong class.
        assertTrue(RecordingSdk.calls.isEmpty());
    }

    @Test
    public void wechatCallsReachTheWechatLibrary() throws Exception {
        SdkActivity activity = startGame().get();
        SdkManager sdk = SdkManager.instance();
        sdk.login();
        assertTrue("login before registerWxData sends nothing", wechatRequests().isEmpty());

        sdk.registerWxData("wx0123456789abcdef");
        // registerWxData stores the id in the static Constants.APP_ID, which freshProcess does not
        // reset.
        assertEquals("wx0123456789abcdef", Constants.APP_ID);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
                .isEmpty());

        // A real 320x240 red PNG in the cache directory, so the share with code 102 finds a
        // readable file at this path.
        File image = new File(activity.getCacheDir(), "share.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        sdk.login();
        // Codes 101 to 104 each give one type-2 request. Code 103's argument packs three parts
        // separated by '|'.
        sdk.sendMsg(101, "hello");
        sdk.sendMsg(102, image.getPath());
        sdk.sendMsg(103, "title|description|https://example.com/a");
        sdk.sendMsg(104, "hello moments");
        // 1 is SendAuth, 2 SendMessageToWX: each request got past the library's argument checks
        assertEquals(List.of("1", "2", "2", "2", "2"), wechatRequests());

        // The WeChat launch reports false here, and showMenu shows that result as a toast.
        sdk.showMenu(true);
        assertEquals("launch result = false", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingAMissingImageShowsItsPathAndSendsNothing() {
        startGame();
        SdkManager sdk = SdkManager.instance();
        sdk.registerWxData("wx0123456789abcdef");
        sdk.sendMsg(102, "/no/such/image.png");
        // A missing file produces a toast with its path after " path = " and no request to the
        // library.
        assertEquals(" path = /no/such/image.png", ShadowToast.getTextOfLatestToast());
        assertTrue(wechatRequests().isEmpty());
    }

    @Test
    public void setUserInfoFillsPlayerInfoInTheGamesOrder() {
        startGame();
        SdkManager sdk = SdkManager.instance();
        // Twelve strings, copied in this order into serverId, serverName, userName, roleId, vip,
        // money, userInfoType, level, coin, createTime, guildId and guildName.
        sdk.setUserInfo(new String[] {"s1", "Server", "Hero", "r9", "vip2", "500", "levelUp", "30", "80", "1700000000",
                "g1", "Guild"});
        PlayerInfo p = sdk.getPlayerInfo();
        assertArrayEquals(new String[] {"s1", "Server", "Hero", "r9", "vip2", "500", "levelUp", "30", "80",
                "1700000000", "g1", "Guild"}, new String[] {p.serverId, p.serverName, p.userName, p.roleId, p.vip,
                p.money, p.userInfoType, p.level, p.coin, p.createTime, p.guildId, p.guildName});

        try {
            // With no length check, the fields fill in order until index 2 throws. So "s2" and
            // "Other" replace the first two fields while userName keeps "Hero". The same
            // PlayerInfo object p shows this, so getPlayerInfo returns the live object.
            sdk.setUserInfo(new String[] {"s2", "Other"});
            fail("a short array is refused");
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertEquals("s2", p.serverId);
            assertEquals("Other", p.serverName);
            assertEquals("Hero", p.userName);
        }
    }

    @Test
    public void idGettersAnswerFromTheDeviceIdentifiers() {
        SdkActivity activity = startGame().get();
        // Fixes ANDROID_ID and IMEI, and grants READ_PHONE_STATE so the IMEI can be read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei("490154203237518");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SdkManager sdk = SdkManager.instance();

        // The user id must be non-empty and the same on a second call. The game id and game code
        // echo ANDROID_ID and IMEI, and "60.0" is Robolectric's default display refresh rate.
        String guid = sdk.getUserID();
        assertNotEquals("", guid);
        assertEquals(guid, sdk.getUserID());
        assertEquals("", sdk.getSessionID());
        assertEquals("a1b2c3d4e5f60718", sdk.getGameID());
        assertEquals("490154203237518", sdk.getGameCode());
        assertEquals("60.0", sdk.getDisplayFrameRate());
    }
}
