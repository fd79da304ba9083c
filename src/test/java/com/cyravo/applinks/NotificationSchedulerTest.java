/*
 * Drives NotificationScheduler's static calls with a freshly set-up DotsClassicActivity and checks
 * the outcome through Robolectric's AlarmManager and NotificationManager shadows and through
 * NotificationIdStorage. Scheduling is judged by the pending alarm and its broadcast intent.
 * Delivery is judged by sending that intent and idling the main looper so NotificationPublisher
 * posts. A tap is judged by passing the posted notification's content intent to the running
 * activity and reading the Unity messages that DotsClassicActivityTest collects. Cancelling is
 * checked after delivery and rescheduling, so a posted notification and a pending alarm both exist
 * at that point.
 */
package com.cyravo.applinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyravo.dotsclassic.DotsClassicActivity;
import com.cyravo.dotsclassic.DotsClassicActivityTest;
import com.cyravo.dotsclassicresources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Set;

/**
 * Local notifications as Unity calls them while DotsClassicActivity runs: schedule, deliver, tap
 * and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    private ActivityController<DotsClassicActivity> _controller;
    private ShadowAlarmManager _alarms;
    private ShadowNotificationManager _notifications;

    @Before
    public void launch() {
        _controller = Robolectric.buildActivity(DotsClassicActivity.class, new Intent()).setup();
        _alarms = shadowOf(_controller.get().getSystemService(AlarmManager.class));
        _notifications = shadowOf(_controller.get().getSystemService(NotificationManager.class));
    }

    /**
     * Builds the payload Unity would pass; accentColor -16711936 is the signed int form of
     * 0xFF00FF00, the color the posted notification must carry.
     */
    private static String json(int id, String smallIcon, String largeIcon) {
        return "{\"notificationId\":" + id + ",\"secondsToNotification\":60,\"title\":\"Dots\","
                + "\"message\":\"Come back\",\"smallIcon\":\"" + smallIcon + "\",\"largeIcon\":\""
                + largeIcon + "\",\"accentColor\":-16711936}";
    }

    private static String json(int id) {
        return json(id, "dots_classic_notification_48", "dots_classic_notification_96");
    }

    private Set<String> storedIds() throws Exception {
        return new NotificationIdStorage(_controller.get()).getAllStoredIds();
    }

    /** Sends the due alarm's broadcast, as Android would. */
    private void deliverNextAlarm() throws Exception {
        // getNextScheduledAlarm also removes the alarm from the schedule, so two calls deliver two
        // different alarms. Sending only queues the broadcast; idling the main looper is what runs
        // NotificationPublisher.onReceive.
        _alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleSetsTheAlarmAndStoresTheId() throws Exception {
        assertNull(NotificationScheduler.scheduleNotificationWithData(json(5)));

        ShadowAlarmManager.ScheduledAlarm alarm = _alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // secondsToNotification 60 becomes 60 000 ms past elapsedRealtime; Robolectric's clock
        // does not move between scheduling and this check, so the sum matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarm.getTriggerAtMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(NotificationPublisher.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("Dots", broadcast.getStringExtra("title"));
        // The whole JSON rides along as extra "notification", and it is what a tap finally hands
        // to Unity.
        assertEquals(json(5), broadcast.getStringExtra("notification"));
        assertEquals(Set.of("5"), storedIds());
    }

    @Test
    public void scheduleWithAMissingKeyReturnsTheErrorAndLeavesNothing() throws Exception {
        String error = NotificationScheduler.scheduleNotificationWithData("{\"notificationId\":5}");

        assertTrue(error, error.contains("secondsToNotification"));
        // Neither an alarm nor a stored id is left, so nothing may be stored before the payload
        // has been read in full.
        assertEquals(List.of(), _alarms.getScheduledAlarms());
        assertEquals(Set.of(), storedIds());
    }

    @Test
    public void deliveredAlarmPostsTheNotificationAndATapReachesUnity() throws Exception {
        NotificationScheduler.scheduleNotificationWithData(json(5));
        deliverNextAlarm();

        Notification notification = _notifications.getNotification(5);
        assertEquals("Dots", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.dots_classic_notification_48, notification.getSmallIcon().getResId());
        assertEquals(0xFF1E88E5, notification.getLargeIcon().getBitmap().getPixel(24, 24));
        assertEquals(0xFF00FF00, notification.color);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DotsClassicActivity.class.getName(), tap.getComponent().getClassName());
        // Handing the tap to the running activity as a new intent is what forwards it; the launch
        // intent was empty, so this is the only Unity message.
        _controller.newIntent(tap);
        assertEquals(List.of("NotificationHandler.HandleNotification(" + json(5) + ")"),
                DotsClassicActivityTest.unityMessages());
    }

    @Test
    public void unknownIconsPostNothing() throws Exception {
        // Id 6 names no drawable for the small icon, and id 7 gives the large icon a file
        // extension. Either way building gives null, NotificationPublisher posts nothing, and both
        // alarms are still delivered in turn.
        NotificationScheduler.scheduleNotificationWithData(json(6, "no_such_icon", "dots_classic_notification_96"));
        NotificationScheduler.scheduleNotificationWithData(json(7, "dots_classic_notification_48", "no_such_icon.png"));
        deliverNextAlarm();
        deliverNextAlarm();

        assertEquals(0, _notifications.size());
    }

    @Test
    public void cancelByIdRemovesNotificationAlarmAndId() throws Exception {
        NotificationScheduler.scheduleNotificationWithData(json(5));
        deliverNextAlarm();
        // Scheduling id 5 again after delivery leaves both a posted notification and a pending
        // alarm, so the cancel below must clear both.
        NotificationScheduler.scheduleNotificationWithData(json(5));
        assertNotNull(_notifications.getNotification(5));

        assertNull(NotificationScheduler.cancelNotificationById(5));

        assertEquals(0, _notifications.size());
        assertEquals(List.of(), _alarms.getScheduledAlarms());
        assertEquals(Set.of(), storedIds());
    }

    @Test
    public void cancelAllCancelsEveryStoredId() throws Exception {
        // Cancelling all works from the stored ids, so ids 1 and 2 must both have been stored for
        // their alarms to go.
        NotificationScheduler.scheduleNotificationWithData(json(1));
        NotificationScheduler.scheduleNotificationWithData(json(2));

        assertNull(NotificationScheduler.cancelAllNotifications());

        assertEquals(List.of(), _alarms.getScheduledAlarms());
        assertEquals(Set.of(), storedIds());
    }

    @Test
    public void aDuplicateIdIsStoredOnceWithOneAlarm() throws Exception {
        NotificationScheduler.scheduleNotificationWithData(json(5));
        // A second schedule with the same id replaces the first alarm instead of adding one, and
        // the id set keeps "5" once.
        NotificationScheduler.scheduleNotificationWithData(json(5));

        assertEquals(Set.of("5"), storedIds());
        assertEquals(1, _alarms.getScheduledAlarms().size());
    }
}
