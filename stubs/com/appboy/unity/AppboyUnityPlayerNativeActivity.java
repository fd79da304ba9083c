package com.appboy.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for Appboy's Unity player activity, which is not served here. Like the Unity player, it
 * makes itself UnityPlayer.currentActivity.
 */
public class AppboyUnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
