/*
 * Schedules and cancels local notifications, reporting failure as an error string and success as
 * null. Scheduling parses the JSON into NotificationData, sets a one-shot wakeup alarm whose
 * broadcast targets NotificationPublisher, then records the id in NotificationIdStorage.
 * Cancelling undoes these steps for each id. System services and storage are all reached through
 * UnityPlayer.currentActivity.
 */
package com.cyravo.applinks;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Set;

public class NotificationScheduler {
    private static final String _LOG_TAG = "NotificationScheduler";

    public static String scheduleNotificationWithData(String dataString){
        String error = null;

        try {
            NotificationData data = new NotificationData(dataString);
            // The alarm is set before the id is stored, so a storage failure returns an error
            // while the alarm stays scheduled.
            scheduleNotificationAlarm(data);
            getStorageInstance().storeIdInStorage(data.id);
        }
        catch(Exception scheduleException){
            error =  String.format(Locale.US, "Failed to scheduled Notification with data \"%1s\": %2s", dataString, scheduleException.getMessage());
            Log.e(_LOG_TAG, error);
        }

        return error;
    }

    /**
     * A new storage object is made on each call. They all share one preferences file, so no ids
     * are lost between calls.
     */
    private static NotificationIdStorage getStorageInstance(){
        return new NotificationIdStorage(UnityPlayer.currentActivity);
    }

    private static void scheduleNotificationAlarm(NotificationData data){
        Log.v(_LOG_TAG, String.format(Locale.US, "Scheduling Notification with AlarmManager: %1d", data.id));
        Intent resultIntent = data.generateIntent(UnityPlayer.currentActivity);
        // The request code is the notification id. Scheduling the same id again with
        // FLAG_UPDATE_CURRENT replaces the pending broadcast's extras and its earlier alarm, and
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resultPendingIntent =
                PendingIntent.getBroadcast(
                        UnityPlayer.currentActivity,
                        data.id,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT
                );


        int secondsTillNotification = data.secondsToNotification;
        // Elapsed realtime counts from boot, including sleep, so wall-clock changes don't shift
        // the alarm. The long factor avoids int overflow: 3,000,000 s becomes 3,000,000,000 ms,
        // which is above Integer.MAX_VALUE.
        long futureInMillis = SystemClock.elapsedRealtime() + secondsTillNotification * 1000L;
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, resultPendingIntent);
    }

    public static String cancelAllNotifications(){
        String errorString = null;
        try {
            // The set is a copy, so ids removed from storage during the loop don't disturb it.
            // Per-id failures come back as ignored strings, while a non-numeric stored id throws
            // and ends the loop.
            Set<String> allIds = getStorageInstance().getAllStoredIds();
            for (String idString : allIds) {
                int id = Integer.parseInt(idString);
                cancelNotificationById(id);
            }
        }
        catch (Exception cancelNotificationsException){
            errorString = String.format(Locale.US, "Failed to cancel all Notifications: %1s", cancelNotificationsException.getMessage());
            Log.e(_LOG_TAG, errorString);
        }

        return errorString;
    }

    /**
     * Dismisses any shown notification, cancels its alarm and forgets the id, in that order. The
     * first failing step skips the rest and its message is returned.
     */
    public static String cancelNotificationById(int id){
        String errorString = null;
        try {
            Log.v(_LOG_TAG, String.format(Locale.US, "Canceling Notification: %1d", id));
            cancelNotificationFromNotificationManager(id);
            cancelAlarm(id);
            getStorageInstance().removeIdFromStorage(id);
        }
        catch(Exception cancelNotificationException){
            errorString = cancelNotificationException.getMessage();
        }

        return errorString;
    }

    private static void cancelNotificationFromNotificationManager(int id) throws Exception {
        try{
            NotificationManager notificationManager =
                    (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }
        catch(Exception cancelNotificationException){
            String message = String.format(Locale.US, "Error canceling Notification: %1s", cancelNotificationException.getMessage());
            Log.e(_LOG_TAG, message);
            throw cancelNotificationException;
        }
    }

    private static void cancelAlarm(int id) throws Exception {
        try{
            // Carries no extras yet still matches the scheduled broadcast, because PendingIntent
            // equality compares the component and request code, not extras.
            Intent resultIntent = new Intent(UnityPlayer.currentActivity, NotificationPublisher.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getBroadcast(
                            UnityPlayer.currentActivity,
                            id,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT
                    );
            AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(resultPendingIntent);
        }
        catch(Exception cancelAlarmException){
            String message = String.format(Locale.US, "Error canceling Alarm: %1s", cancelAlarmException.getMessage());
            Log.e(_LOG_TAG, message);
            throw cancelAlarmException;
        }
    }
}
