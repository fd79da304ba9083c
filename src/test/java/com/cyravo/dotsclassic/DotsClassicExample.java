/*
 * Runs the app's main path once for watching rather than asserting; everything goes to standard
 * output. It launches DotsClassicActivity, with an app link when the link property is set, and
 * optionally schedules, delivers and taps a notification. It then sends one breadcrumb and one
 * handled report through the SentryAndroid that the activity created, and that report reaches
 * SentryServerStandIn over HTTP.
 */
package com.cyravo.dotsclassic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyravo.applinks.NotificationScheduler;
import com.cyravo.reporting.sentry.SentryAndroid;
import com.cyravo.reporting.sentry.SentryAndroidUnityWrapper;
import com.sun.net.httpserver.HttpServer;

import io.sentry.Sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sentryserver.SentryServerStandIn;

/**
 * The start: Robolectric plays Android and this class plays the hosts' part. It starts the Sentry
 * stand-in on the manifest DSN's port, launches the activity with -Dlink, and, as Unity would,
 * schedules -Dnotification, delivers its alarm and taps it, then reports through Sentry.
 * mvn test -Dtest=DotsClassicExample -Dlink=dotsclassic://level/3
 */
@RunWith(RobolectricTestRunner.class)
public class DotsClassicExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log to standard output, so the Unity messages and lifecycle
        // callbacks show up in the run.
        ShadowLog.stream = System.out;
        HttpServer sentryServer = SentryServerStandIn.start(8765);

        String link = System.getProperty("link");
        Intent launch = (link == null) ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<DotsClassicActivity> controller =
                Robolectric.buildActivity(DotsClassicActivity.class, launch).setup();

        String notification = System.getProperty("notification");
        if (notification != null) {
            // Prints null when scheduling worked, or the error text when it did not.
            System.out.println("scheduleNotificationWithData: " + NotificationScheduler.scheduleNotificationWithData(notification));
            AlarmManager alarms = controller.get().getSystemService(AlarmManager.class);
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification posted : shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("Posted notification: " + posted.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
                // Tapping each posted notification hands its content intent to the running
                // activity, which forwards the payload to Unity.
                controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
            }
        }

        SentryAndroid sentry = SentryAndroidUnityWrapper.getInstance();
        sentry.leaveBreadcrumb("Example started");
        sentry.logHandledException("Example report", "Info", "example", "DotsClassicExample",
                null, null, null, null, null, null, null);
        // Closing the client before the server stops gives the queued report its chance to be
        // delivered, since sending does not happen inside logHandledException.
        Sentry.close();
        sentryServer.stop(0);
    }
}
