/*
 * Stand-in for the Unity engine, the host that loads these plug-ins and is not served by any
 * registry. It only logs each message the plug-ins send to the game, under the tag "UnityPlayer".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
