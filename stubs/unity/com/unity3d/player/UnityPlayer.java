/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity engine ships.
 * It holds just what the SDK calls: the game's current activity, and UnitySendMessage,
 * which logs each message under the tag "UnitySendMessage" so that a run or a test can read
 * what the game received. It is left out of the SDK's jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    /**
     * Unity's UnitySendMessage calls _method on the named GameObject with _data; this stub only
     * writes a log line.
     */
    public static void UnitySendMessage(String _object, String _method, String _data) {
        Log.i(TAG, _object + "." + _method + "(" + _data + ")");
    }
}
