// Stand-in for Unity's UnityPlayer: Unity is not rebuilt here. Each message for the game's scripts
// is logged under the tag "Unity" instead.
package com.unity3d.player;

import android.util.Log;

/**
 * Logs messages; delivers none to scripts.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
