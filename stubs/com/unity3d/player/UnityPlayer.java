// Stand-in for the Unity engine's UnityPlayer (Unity is not rebuilt here): it holds the current
// activity and writes each message meant for a game object to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /**
     * Logged as "gameObject.method(message)", which is what the game object would receive.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
