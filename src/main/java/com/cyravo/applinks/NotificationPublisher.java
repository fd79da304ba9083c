package com.cyravo.applinks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm that NotificationScheduler sets and posts the notification built from its
 * extras, under its notification id. The stored id stays, so cancelNotificationById can clear it.
 */
public class NotificationPublisher extends BroadcastReceiver {
    private static final String _LOG_TAG = "NotificationPublisher";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = new BundleNotificationBuilder(context, intent.getExtras()).buildNotification();
        if (notification == null) {
            Log.e(_LOG_TAG, "Notification could not be built, nothing is posted.");
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(intent.getIntExtra("notificationId", 0), notification);
    }
}
