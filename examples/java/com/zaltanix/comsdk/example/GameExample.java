/*
 * Plays the game's side under Robolectric. play() starts SdkActivity, checks that
 * SdkManager.instance() is attached to it, then calls the manager in turn as scripts would:
 * message codes 101 to 104, a twelve-value user record, menu and quit calls, and the getters. Log
 * output and the latest toast are printed along the way, and after the activity is torn down, so
 * is the number of messages collected in UnityPlayer.sentMessages.
 */
package com.zaltanix.comsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;
import com.zaltanix.comsdk.PlayerInfo;
import com.zaltanix.comsdk.SdkActivity;
import com.zaltanix.comsdk.SdkManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does Unity's part and no more: Robolectric is the device, this runner starts the game's activity and calls
 * SdkManager as the game's scripts would, printing what each call returns and what reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Routes android.util.Log output to stdout so the SDK's log lines appear among the
        // printouts.
        ShadowLog.stream = System.out;
        ActivityController<SdkActivity> game = Robolectric.buildActivity(SdkActivity.class).setup();
        SdkManager sdk = SdkManager.instance();
        // Prints whether the manager holds the very activity instance Robolectric built.
        System.out.println("activity started: " + (sdk.getActivity() == game.get()));

        sdk.registerWxData("wx1234567890abcdef");
        sdk.login();
        sdk.sendMsg(101, "hello from the game");

        File image = new File(game.get().getCacheDir(), "share.png");
        // In native graphics mode the bitmap has real pixels, so compress writes an actual PNG
        // whose byte size is printed.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("image file " + image + ", " + image.length() + " bytes");
        sdk.sendMsg(102, image.getPath());
        // A path to no file, sent after the real one; the toast printed next is the latest one
        // shown.
        sdk.sendMsg(102, "/no/such/image.png");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Three fields joined by '|'.
        sdk.sendMsg(103, "A title|A description|https://example.com/page");
        sdk.sendMsg(104, "hello to the timeline");

        // Twelve strings; the printout below shows which PlayerInfo field each one ended up in.
        sdk.setUserInfo(new String[] {"s1", "Server One", "Hero", "r42", "3", "900", "enterServer", "17", "120",
                "1700000000", "g7", "Guild"});
        PlayerInfo p = sdk.getPlayerInfo();
        System.out.println("PlayerInfo serverId=" + p.serverId + " serverName=" + p.serverName + " userName="
                + p.userName + " roleId=" + p.roleId + " vip=" + p.vip + " money=" + p.money + " userInfoType="
                + p.userInfoType + " level=" + p.level + " coin=" + p.coin + " createTime=" + p.createTime
                + " guildId=" + p.guildId + " guildName=" + p.guildName);

        sdk.showMenu(true);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        sdk.showMenu(false);
        sdk.quitGame();

        // the device's part: an Android ID and an IMEI, and the user grants the phone permission
        Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The IMEI and permission are set only here, after the earlier calls, so just the getters
        // below run with them in place.
        shadowOf(game.get().getSystemService(TelephonyManager.class)).setImei("490154203237518");
        shadowOf(game.get().getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        System.out.println("getUserID = " + sdk.getUserID());
        System.out.println("getSessionID = \"" + sdk.getSessionID() + "\"");
        System.out.println("getGameID = " + sdk.getGameID());
        System.out.println("getGameCode = \"" + sdk.getGameCode() + "\"");
        System.out.println("getChannelID = " + sdk.getChannelID());
        System.out.println("getLogicID = " + sdk.getLogicID());
        System.out.println("getCurrencyCode = " + sdk.getCurrencyCode());
        System.out.println("getDisplayFrameRate = " + sdk.getDisplayFrameRate());
        System.out.println("hasAccountSystem = " + sdk.hasAccountSystem());

        // The activity is taken down before counting, so any messages sent during pause, stop or
        // destroy are included.
        game.pause().stop().destroy();
        System.out.println("messages to Unity: " + UnityPlayer.sentMessages.size());
    }
}
