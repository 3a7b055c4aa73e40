/*
 * Stand-in for the Unity engine's player: a message to a game object is logged under the tag
 * "Unity" instead of being delivered to a scene.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * This is a plain class here; Unity's UnityPlayer is a FrameLayout.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
