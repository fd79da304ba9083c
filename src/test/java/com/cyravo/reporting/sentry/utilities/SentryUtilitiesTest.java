/*
 * Checks SentryValueConverter's name lookups and their fallbacks, and
 * SentryExceptionFingerprinter's walk down the cause chain, without starting the activity or
 * Sentry.
 */
package com.cyravo.reporting.sentry.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.sentry.event.Breadcrumb;
import io.sentry.event.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that breadcrumbs, handled reports and crash groups rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SentryUtilitiesTest {

    @Test
    public void converterMapsNamesAndFallsBackForUnknownOrEmpty() {
        assertEquals(Event.Level.FATAL, SentryValueConverter.getEventSeverityLevelWithString("Fatal"));
        // A name missing from the table falls back to ERROR for events, INFO for breadcrumbs and
        // DEFAULT for types. Lowercase "error" misses too, because the lookup is case-sensitive.
        assertEquals(Event.Level.ERROR, SentryValueConverter.getEventSeverityLevelWithString("Loud"));
        assertEquals(Breadcrumb.Level.CRITICAL, SentryValueConverter.getBreadcrumbSeverityLevelWithString("Fatal"));
        assertEquals(Breadcrumb.Level.INFO, SentryValueConverter.getBreadcrumbSeverityLevelWithString(""));
        assertEquals(Breadcrumb.Type.HTTP, SentryValueConverter.getBreadcrumbTypeWithString("Http"));
        assertEquals(Breadcrumb.Type.DEFAULT, SentryValueConverter.getBreadcrumbTypeWithString("error"));
        assertEquals(Breadcrumb.Type.DEFAULT, SentryValueConverter.getBreadcrumbTypeWithString(null));
    }

    @Test
    public void fingerprintFollowsTheCauseChainAndNeedsAFrame() {
        IllegalStateException root = new IllegalStateException("root");
        root.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.cyravo.applinks.NotificationScheduler", "cancelAlarm", "NotificationScheduler.java", 144)});
        // The root sits two causes deep; the group is built from it and its single frame, and the
        // line number 144 does not appear.
        Exception wrapped = new RuntimeException(new Exception(root));
        assertEquals("java.lang.IllegalStateException at com.cyravo.applinks.NotificationScheduler.cancelAlarm",
                SentryExceptionFingerprinter.getFingerprintGroupForException(wrapped));

        // With no frame left, the method gives null instead of a partial group.
        root.setStackTrace(new StackTraceElement[0]);
        assertNull(SentryExceptionFingerprinter.getFingerprintGroupForException(wrapped));
    }
}
