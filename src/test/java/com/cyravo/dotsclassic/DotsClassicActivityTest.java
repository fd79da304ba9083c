/*
 * Starts DotsClassicActivity under Robolectric and checks what it passes on by reading the log
 * that ShadowLog keeps. UnityPlayer.UnitySendMessage writes each message under tag Unity, and the
 * Appboy and Localytics lifecycle listeners write their callbacks under their own tags. Each test
 * launches with a chosen intent, or sends a new intent or a configuration change afterwards. It
 * then compares the whole list of Unity messages, so an extra message fails it.
 */
package com.cyravo.dotsclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle hooks, app links, tapped notifications, new intents and a language change, read from
 * what Unity is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DotsClassicActivityTest {

    /** The messages that the Unity stand-in logged, as GameObject.Method(message). */
    public static List<String> unityMessages() {
        return logsFor("Unity");
    }

    private static ActivityController<DotsClassicActivity> launch(Intent intent) {
        return Robolectric.buildActivity(DotsClassicActivity.class, intent).setup();
    }

    /**
     * Robolectric clears ShadowLog between tests, so these lists hold only this test's lines.
     */
    private static List<String> logsFor(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void appStartReachesBothLifecycleHooks() {
        launch(new Intent());
        for (String sdk : new String[] {"Appboy", "Localytics"}) {
            List<String> callbacks = logsFor(sdk);
            assertTrue(sdk + callbacks, callbacks.contains("onActivityCreated " + DotsClassicActivity.class.getName()));
            assertTrue(sdk + callbacks, callbacks.contains("onActivityResumed " + DotsClassicActivity.class.getName()));
        }
    }

    @Test
    public void launchByAppLinkSendsTheLinkToUnity() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dotsclassic://level/7")));
        assertEquals(List.of("AppLinkHandler.HandleAppLink(dotsclassic://level/7)"), unityMessages());
    }

    @Test
    public void launchWithoutLinkOrPayloadSendsNothing() {
        // An empty notification extra counts as no payload, and a plain intent carries no link, so
        // Unity gets nothing.
        launch(new Intent().putExtra("notification", ""));
        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void launchFromNotificationSendsTheJsonToUnity() {
        launch(new Intent().putExtra("notification", "{\"notificationId\":3}"));
        assertEquals(List.of("NotificationHandler.HandleNotification({\"notificationId\":3})"), unityMessages());
    }

    @Test
    public void newIntentIsForwardedToBoth() {
        ActivityController<DotsClassicActivity> controller = launch(new Intent());
        // One intent carrying both a link and a payload gives two messages, the link first.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dotsclassic://shop"))
                .putExtra("notification", "{\"notificationId\":4}"));
        assertEquals(List.of("AppLinkHandler.HandleAppLink(dotsclassic://shop)",
                "NotificationHandler.HandleNotification({\"notificationId\":4})"), unityMessages());
    }

    @Test
    public void languageChangeSendsTheLanguageCode() {
        ActivityController<DotsClassicActivity> controller = launch(new Intent());
        // Switching the qualifiers to fr and then delivering a configuration change reaches the
        // activity, which sends the bare language code to the object named "Global Managers",
        // space included.
        RuntimeEnvironment.setQualifiers("fr");
        controller.configurationChange();
        assertEquals(List.of("Global Managers.ConfigurationsChanged(fr)"), unityMessages());
    }
}
