/*
 * Stand-in for the Unity engine's player (the engine can't be had here). It is a plain view for the game's activity;
 * UnitySendMessage is where the SDK's callbacks to the game's scripts arrive: each is recorded and printed.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** The activity that shows the player, set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /** Every message sent to the game, as {gameObject, method, message}, oldest first. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Unlike Unity, this calls no method on any game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
