// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which can't be had here:
// only the members the app calls. UnitySendMessage prints what would reach Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
