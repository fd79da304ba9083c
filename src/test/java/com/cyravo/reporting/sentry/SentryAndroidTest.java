/*
 * Checks SentryAndroid through a DotsClassicActivity that Robolectric starts before each test,
 * since the activity's setup is what creates the instance the wrapper hands out. Instead of
 * reading traffic, each test registers a should-send callback on Sentry's stored client. That
 * callback records every event and normally vetoes sending; only the first test lets one through,
 * to SentryServerStandIn. The reset in launch must come before the activity starts, because the
 * wrapper keeps any instance it already has and SentryAndroid chains to whatever default handler
 * it finds.
 */
package com.cyravo.reporting.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.cyravo.dotsclassic.DotsClassicActivity;
import com.sun.net.httpserver.HttpServer;

import io.sentry.Sentry;
import io.sentry.connection.EventSendCallback;
import io.sentry.event.Breadcrumb;
import io.sentry.event.Event;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.SentryStackTraceElement;
import io.sentry.event.interfaces.StackTraceInterface;
import io.sentry.event.interfaces.UserInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sentryserver.SentryServerStandIn;

/**
 * Sentry as the activity starts it and the Unity side calls it, read from the events that the
 * client would send.
 */
@RunWith(RobolectricTestRunner.class)
public class SentryAndroidTest {
    /**
     * Filled from the client's callback, which for a crash runs on another thread, hence the
     * copy-on-write list.
     */
    private final List<Event> _events = new CopyOnWriteArrayList<>();
    /**
     * Exceptions that reach the handler installed in launch, which SentryAndroid passes crashes on
     * to.
     */
    private final List<Throwable> _endedByPlatform = new CopyOnWriteArrayList<>();
    /**
     * False unless a test sets it, so recorded events are not sent anywhere.
     */
    private volatile boolean _sendToServer;
    private SentryAndroid _sentry;

    @Before
    public void launch() throws Exception {
        // A new process for each test: the wrapper's instance belongs to the last test's app, and
        // the platform's handler, which ends the process, is the default.
        java.lang.reflect.Field instance = SentryAndroidUnityWrapper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Installed before the activity starts Sentry, so this is the handler SentryAndroid finds
        // and passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> _endedByPlatform.add(thrown));

        Application app = RuntimeEnvironment.getApplication();
        // Set before Sentry starts, so the id shows up as the android_id tag and in the fallback
        // user id "android:a1b2c3".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Robolectric.buildActivity(DotsClassicActivity.class, new Intent()).setup();
        _sentry = SentryAndroidUnityWrapper.getInstance();
        // add always returns true for a list, so each event is recorded and the callback's answer
        // is just _sendToServer.
        Sentry.getStoredClient().addShouldSendEventCallback(event -> _events.add(event) && _sendToServer);
    }

    private Event logEvent() {
        // The callback runs inside this call, so the event is already at the end of the list when
        // the call returns.
        _sentry.logHandledException("event", "Info", null, null, null, null, null, null, null, null, null);
        return _events.get(_events.size() - 1);
    }

    @Test
    public void startSendsToTheManifestDsnAndHandlesUncaughtExceptions() throws Exception {
        assertNotNull(_sentry);
        assertSame(_sentry, Thread.getDefaultUncaughtExceptionHandler());

        // Port 8765 has to match the port of the DSN in the manifest.
        HttpServer standIn = SentryServerStandIn.start(8765);
        try {
            CountDownLatch sent = new CountDownLatch(1);
            Sentry.getStoredClient().addEventSendCallback(new EventSendCallback() {
                @Override public void onFailure(Event event, Exception exception) { }
                @Override public void onSuccess(Event event) { sent.countDown(); }
            });
            _sendToServer = true;
            assertEquals("development", logEvent().getEnvironment());
            // Sending does not finish inside logHandledException, so the test waits up to 20
            // seconds for the client's success callback.
            assertTrue("the stand-in took no event", sent.await(20, TimeUnit.SECONDS));
        } finally {
            standIn.stop(0);
        }
    }

    @Test
    public void breadcrumbsAreKeptUpToTheMaximumAndCarried() {
        // Trace: four crumbs are kept, then a maximum of 3 drops the first, and "newest" pushes
        // out the second. That leaves bought, tapped and newest, in that order.
        _sentry.leaveBreadcrumb("dropped by the new maximum");
        _sentry.leaveBreadcrumb("dropped by the newest");
        // The string overload maps "Navigation" and "Warning" through SentryValueConverter and
        // pairs the key and value arrays by index into the data map.
        _sentry.leaveBreadcrumb("store", "bought", "Navigation", "Warning", new String[] {"item"}, new String[] {"dots"});
        _sentry.leaveBreadcrumb("ui", "tapped", Breadcrumb.Type.USER, Breadcrumb.Level.DEBUG, Map.of("button", "play"));
        _sentry.setMaxBreadcrumbs(3);
        _sentry.leaveBreadcrumb("newest");

        List<Breadcrumb> crumbs = logEvent().getBreadcrumbs();
        assertEquals(3, crumbs.size());
        Breadcrumb bought = crumbs.get(0);
        assertEquals("store", bought.getCategory());
        assertEquals(Breadcrumb.Type.NAVIGATION, bought.getType());
        assertEquals(Breadcrumb.Level.WARNING, bought.getLevel());
        assertEquals(Map.of("item", "dots"), bought.getData());
        assertEquals(Breadcrumb.Level.DEBUG, crumbs.get(1).getLevel());
        assertEquals("play", crumbs.get(1).getData().get("button"));
        Breadcrumb newest = crumbs.get(2);
        assertEquals("newest", newest.getMessage());
        assertEquals("generic", newest.getCategory());
        assertEquals(Breadcrumb.Type.DEFAULT, newest.getType());
        assertEquals(Breadcrumb.Level.INFO, newest.getLevel());
    }

    @Test
    public void userIsCarriedUntilCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 20}));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        // The parallel key and value arrays become event tags, here tier=gold.
        _sentry.setUser("42", "dot", "dot@example.com", new String[] {"tier"}, new String[] {"gold"}, app);
        Event event = logEvent();
        UserInterface user = (UserInterface) event.getSentryInterfaces().get(UserInterface.USER_INTERFACE);
        assertEquals("42", user.getId());
        assertEquals("dot", user.getUsername());
        assertEquals("dot@example.com", user.getEmail());
        assertEquals("192.168.1.20", user.getIpAddress());
        assertEquals("gold", event.getTags().get("tier"));

        _sentry.clearUser();
        event = logEvent();
        user = (UserInterface) event.getSentryInterfaces().get(UserInterface.USER_INTERFACE);
        // With no user set, the Android client names the device itself.
        assertEquals("android:a1b2c3", user.getId());
        // clearUser also drops the tags that setUser added.
        assertFalse(event.getTags().containsKey("tier"));
    }

    @Test
    public void handledExceptionCarriesAllThatIsGiven() {
        _sentry.leaveBreadcrumb("before");
        // Arguments in order: message, level, logger, culprit, tag keys and values, extra keys and
        // values, exception JSON, frame JSON, fingerprint.
        _sentry.logHandledException("Level failed", "Warning", "unity", "LevelLoader",
                new String[] {"scene"}, new String[] {"menu"},
                new String[] {"moves"}, new String[] {"12"},
                new String[] {"{\"message\":\"bad level\",\"type\":\"LevelException\",\"module\":\"Dots\"}", "{\"message\":\"no type\"}"},
                new String[] {"{\"declaringClass\":\"LevelLoader\",\"function\":\"Load\",\"filename\":\"LevelLoader.cs\",\"line\":31}", "not json"},
                new String[] {"level-load"});

        // A breadcrumb sends nothing, so this report is the first and only event.
        Event event = _events.get(0);
        assertEquals("Level failed", event.getMessage());
        assertEquals(Event.Level.WARNING, event.getLevel());
        assertEquals("unity", event.getLogger());
        assertEquals("LevelLoader", event.getCulprit());
        assertEquals("menu", event.getTags().get("scene"));
        assertEquals("a1b2c3", event.getTags().get("android_id"));
        assertEquals("12", event.getExtra().get("moves"));
        assertEquals(List.of("level-load"), event.getFingerprint());
        assertEquals("1.0 (1)", event.getRelease());
        assertEquals("development", event.getEnvironment());
        assertEquals("before", event.getBreadcrumbs().get(0).getMessage());

        ExceptionInterface exceptions = (ExceptionInterface) event.getSentryInterfaces().get(ExceptionInterface.EXCEPTION_INTERFACE);
        // The second exception has no type and is left out, so only one remains.
        assertEquals(1, exceptions.getExceptions().size());
        SentryException exception = exceptions.getExceptions().getFirst();
        assertEquals("bad level", exception.getExceptionMessage());
        assertEquals("LevelException", exception.getExceptionClassName());
        assertEquals("Dots", exception.getExceptionPackageName());
        StackTraceInterface trace = (StackTraceInterface) event.getSentryInterfaces().get(StackTraceInterface.STACKTRACE_INTERFACE);
        // The "not json" frame is left out, so only one frame remains.
        assertEquals(1, trace.getStackTrace().length);
        SentryStackTraceElement frame = trace.getStackTrace()[0];
        assertEquals("LevelLoader", frame.getModule());
        assertEquals("Load", frame.getFunction());
        assertEquals("LevelLoader.cs", frame.getFileName());
        assertEquals(31, frame.getLineno());
    }

    @Test
    public void uncaughtCrashIsSentAsFatalWithItsGroup() throws Exception {
        Thread crashing = new Thread(_sentry::crash);
        crashing.start();
        // An uncaught handler runs on the dying thread, so join returns only after SentryAndroid
        // and the earlier handler have both run.
        crashing.join();

        assertEquals(1, _events.size());
        Event event = _events.get(0);
        // The same exception also reaches the earlier default handler, so the crash still ends the
        // process as the platform would.
        assertEquals(List.of(event.getMessage()), _endedByPlatform.stream().map(Throwable::getMessage).toList());
        assertEquals(Event.Level.FATAL, event.getLevel());
        assertEquals("unhandled_java_exception", event.getLogger());
        assertEquals("TEST - Crash", event.getMessage());
        ExceptionInterface exceptions = (ExceptionInterface) event.getSentryInterfaces().get(ExceptionInterface.EXCEPTION_INTERFACE);
        assertEquals("RuntimeException", exceptions.getExceptions().getFirst().getExceptionClassName());
        // The group comes from SentryExceptionFingerprinter: the root cause's class plus the top
        // frame's class and method, which is crash because the exception is thrown there.
        assertEquals(List.of("java.lang.RuntimeException at " + SentryAndroid.class.getName() + ".crash"), event.getFingerprint());
    }
}
