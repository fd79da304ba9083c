package com.cyravo.reporting.sentry.utilities;

/**
 * Groups an uncaught exception by its root cause: the root cause's class and its top stack frame's
 * class and method. The line number is left out, so the group holds across builds.
 */
public final class SentryExceptionFingerprinter
{
    /**
     * @return For example "java.lang.IllegalStateException at
     * com.cyravo.applinks.NotificationScheduler.cancelAlarm", or null when the root cause has no
     * stack frame.
     */
    public static String getFingerprintGroupForException(Throwable thrown)
    {
        Throwable rootCause = thrown;
        while (rootCause.getCause() != null)
        {
            rootCause = rootCause.getCause();
        }

        StackTraceElement[] frames = rootCause.getStackTrace();
        if (frames == null || frames.length == 0)
        {
            return null;
        }

        return String.format("%s at %s.%s",
                rootCause.getClass().getName(),
                frames[0].getClassName(),
                frames[0].getMethodName());
    }
}
