/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which the game app that loads
 * this library brings. Unity is not rebuilt: this holds only what the library calls, the activity
 * that Unity's player runs in, and UnitySendMessage, which writes each message to the log under
 * the tag "UnityPlayer" where a run or a test can read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + " " + methodName + " " + message);
    }
}
