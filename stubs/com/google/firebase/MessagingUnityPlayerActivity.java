// Stand-in for Firebase messaging's Unity player activity, which can't be had here: a plain
// activity that, as Unity's own does, makes itself UnityPlayer.currentActivity.
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Unlike Firebase's, no onNewIntent message forwarding.
 */
public class MessagingUnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
