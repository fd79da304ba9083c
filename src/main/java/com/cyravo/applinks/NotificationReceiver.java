/*
 * Passes the raw notification JSON found in an intent's "notification" extra to a Unity GameObject
 * when the activity is created or gets a new intent. Intents without that extra, or with an empty
 * one, are ignored silently.
 */
package com.cyravo.applinks;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class NotificationReceiver {

    private static final String _NOTIFICATION_RECEIVER_OBJECT_NAME = "NotificationHandler";
    private static final String _NOTIFICATION_RECEIVER_METHOD_NAME = "HandleNotification";

    public static void onNewIntent(Intent intent){
        checkForNotification(intent);
    }

    public static void onCreate(Bundle savedInstanceState){
        Intent intent = UnityPlayer.currentActivity.getIntent();
        checkForNotification(intent);
    }

    /**
     * Checks for a null intent, null extras and a null or empty string, so sendNotificationToUnity
     * can read the extra without its own checks.
     */
    public static void checkForNotification(Intent intent){
        if(intent != null
                && intent.getExtras() != null
                && intent.getExtras().getString("notification") != null
                && !intent.getExtras().getString("notification").isEmpty()
            ){
            sendNotificationToUnity(intent);
        }
    }

    public static void sendNotificationToUnity(Intent intent){
        String notificationString = intent.getExtras().getString("notification");
        UnityPlayer.UnitySendMessage(_NOTIFICATION_RECEIVER_OBJECT_NAME,
                _NOTIFICATION_RECEIVER_METHOD_NAME,
                notificationString);
    }
}
