package com.cyravo.reporting.sentry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyravo.reporting.sentry.utilities.DotsSentryBuilderHelper;
import com.cyravo.reporting.sentry.utilities.IPHelper;
import com.cyravo.reporting.sentry.utilities.SentryDataHelper;
import com.cyravo.reporting.sentry.utilities.SentryExceptionBuilder;
import com.cyravo.reporting.sentry.utilities.SentryExceptionFingerprinter;
import com.cyravo.reporting.sentry.utilities.SentryValueConverter;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.UserInterface;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Wraps the static Sentry client. Keeps a bounded breadcrumb list and user data, and becomes the
 * process-wide default uncaught exception handler.
 */
public final class SentryAndroid implements Thread.UncaughtExceptionHandler
{
    // Statics
    // ---------------------------------------------------------------------------------------------
    private static final String _LOG_TAG = "SentryAndroid";
    private static final String _UNHANDLED_EXCEPTION_LOGGER_NAME = "unhandled_java_exception";

    // Vars
    // ---------------------------------------------------------------------------------------------
    private int _maxBreadcrumbs = 100;
    private SentryDataHelper _sentryDataHelper;
    private LinkedList<Breadcrumb> _breadcrumbs = new LinkedList<Breadcrumb>();
    private Thread.UncaughtExceptionHandler _previousHandler;

    // Constructor
    // ---------------------------------------------------------------------------------------------
    private SentryAndroid(Context context) {
        _sentryDataHelper = new SentryDataHelper(context);
    }

    // Instantiation Method
    // ---------------------------------------------------------------------------------------------
    public static SentryAndroid createWithContext(Context context) {
        // Stays null if any step below throws, so callers must handle a null result.
        SentryAndroid sentryInstance = null;

        try {

            // If the manifest has no meta-data bundle, the lookup below throws a
            // NullPointerException, which the catch turns into a null result.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // A missing key yields null, which is passed to Sentry.init as is.
            String dsn = ai.metaData.getString("com.getsentry.raven.android.DSN");

            // Kept before Sentry.init puts its own reporting handler in front of it.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Sentry.init(dsn, new AndroidSentryClientFactory(context));
            // Every event from the stored client gets a release of "versionName (versionCode)"
            // from this helper.
            Sentry.getStoredClient().addBuilderHelper(new DotsSentryBuilderHelper(context));

            // The default handler is installed only after init succeeded. A failed init leaves the
            // existing handler in place.
            sentryInstance = new SentryAndroid(context);
            sentryInstance._previousHandler = previousHandler;

            // Set self as default exception handler for unhandled crashes
            Thread.setDefaultUncaughtExceptionHandler(sentryInstance);

        } catch (Exception ex) {
            Log.e(_LOG_TAG, String.format("Failed to initialize Sentry:\n%1s", ex.getMessage()), ex);
        }

        return sentryInstance;
    }

    // Breadcrumb Methods
    // ---------------------------------------------------------------------------------------------
    public void setMaxBreadcrumbs(int breadcrumbCount) {
        // Keeps the newest N entries. For example, with 120 crumbs and a new max of 100, indices
        // 0–19 are removed. A negative count makes subList throw IndexOutOfBoundsException.
        _maxBreadcrumbs = breadcrumbCount;
        if (_breadcrumbs.size() > _maxBreadcrumbs) {
            _breadcrumbs.subList(0, _breadcrumbs.size() - _maxBreadcrumbs).clear();
        }
    }

    public int breadcrumbCount() {
        return _breadcrumbs.size();
    }

    /**
     * Shorthand: category "generic", default type, INFO level, no extra data.
     */
    public void leaveBreadcrumb(String title) {
        this.leaveBreadcrumb(
                "generic",
                title,
                Breadcrumb.Type.DEFAULT,
                Breadcrumb.Level.INFO,
                new HashMap<String, String>()
        );
    }

    /**
     * Keys and values are paired by index. A values array shorter than the keys throws
     * ArrayIndexOutOfBoundsException, and extra values are ignored. A duplicate key keeps its last
     * value, and a null keys array throws.
     */
    public void leaveBreadcrumb(String category, String title, String type, String level, String[] extraDataKeys, String[] extraDataValues) {
        Breadcrumb.Level nativeLevel = SentryValueConverter.getBreadcrumbSeverityLevelWithString(level);
        Breadcrumb.Type nativeType = SentryValueConverter.getBreadcrumbTypeWithString(type);

        HashMap<String, String> extraData = new HashMap<>();
        for (int keyCount = 0; keyCount < extraDataKeys.length; keyCount++) {
            extraData.put(extraDataKeys[keyCount], extraDataValues[keyCount]);
        }

        this.leaveBreadcrumb(
                category,
                title,
                nativeType,
                nativeLevel,
                extraData
        );
    }

    /**
     * The timestamp is taken now, not at capture time. Once the new crumb is appended, the oldest
     * are dropped until size ≤ max; with max 100, adding the 101st removes the first.
     */
    public void leaveBreadcrumb(String category, String title, Breadcrumb.Type type, Breadcrumb.Level level, Map<String, String> extraData) {
        BreadcrumbBuilder sentryCrumbBuilder = new BreadcrumbBuilder()
                .setType(type)
                .setLevel(level)
                .setTimestamp(new Date())
                .setMessage(title)
                .setCategory(category)
                .setData(extraData);

        _breadcrumbs.add(sentryCrumbBuilder.build());

        // remove breadcrumbs that are too old
        while (_breadcrumbs.size() > _maxBreadcrumbs) {
            // Removing the head of a LinkedList is constant time.
            _breadcrumbs.remove(0);
        }
    }


    // User Data Methods
    // ---------------------------------------------------------------------------------------------
    public void setUser(String id, String name, String email, String[] tagKeys, String[] tagValues, Context context) {
        // The IP is read again on each call. It is "" if the Wi-Fi lookup throws, or null if no
        // address can be built.
        String ip = (new IPHelper(context)).getDeviceIP();
        _sentryDataHelper.setUser(id, name, email, ip, tagKeys, tagValues);
    }

    public void setUser(String id, String name, String email, Context context) {
        String ip = (new IPHelper(context)).getDeviceIP();
        _sentryDataHelper.setUser(id, name, email, ip);
    }

    public void clearUser() {
        _sentryDataHelper.clearUser();
    }

    public UserInterface getUser() {
        return _sentryDataHelper.getUser();
    }

    // Log Event Methods
    // ---------------------------------------------------------------------------------------------
    public void crash() {
        // Throws unconditionally. Left uncaught on this thread, it reaches uncaughtException
        // below.
        throw new RuntimeException("TEST - Crash");
    }

    public void logHandledException(
            String msg, // Description of the event to be sent.
            String level, // Severity level of the event to be sent.
            String logger, // Logger to record the event as coming from.
            String culprit, // Component name of App where the exception occurred.
            String[] tagKeys, // Keys required to build tags for the event.
            String[] tagValues, // Values required to build tags for the event.
            String[] extraDataKeys, // Keys required to build extra data for the event.
            String[] extraDataValues, // Values required to build extra data for the event.
            String[] exceptions, // Exception data for the event.
            String[] stacktraces, // Stack frames for the event.
            String[] stacktraceGroups // Fingerprint for the event.
    ) {
        SentryExceptionBuilder exceptionBuilder = new SentryExceptionBuilder(
                msg,
                level,
                logger,
                culprit,
                tagKeys,
                tagValues,
                extraDataKeys,
                extraDataValues,
                exceptions,
                stacktraces,
                stacktraceGroups
        );

        captureSentryEventFromBuilder(exceptionBuilder.getConfiguredBuilder());
    }

    // Private Event Capture Helpers
    // ---------------------------------------------------------------------------------------------
    private void captureSentryEventFromBuilder(EventBuilder builder) {
        // Order: timestamp, then user, environment and tags, then breadcrumbs, then send.
        builder.withTimestamp(new Date());
        _sentryDataHelper.applyDataToEventBuilder(builder);
        applyBreadcrumbsToEventBuilder(builder);
        capture(builder);
    }

    private void applyBreadcrumbsToEventBuilder(EventBuilder builder) {
        // All retained breadcrumbs go on every event. The list is not cleared after sending, so
        // consecutive events carry the same crumbs.
        builder.withBreadcrumbs(_breadcrumbs);
    }

    private void capture(EventBuilder builder) {
        try
        {
            // Send failures are logged instead of propagating to the caller, which may be the
            // crash handler.
            Sentry.capture(builder);
        } catch (Exception ex) {
            Log.e(_LOG_TAG, "Error sending exception to Sentry.", ex);
        }
    }

    // Uncaught exception handling
    // ---------------------------------------------------------------------------------------------
    @Override
    public void uncaughtException(Thread t, Throwable thrown) {
        // Runs on the thread that threw. It reports, then hands on to the previous default handler,
        // which ends the process.
        Log.d(_LOG_TAG, "Uncaught exception received.");

        // The message is null when the throwable carries none.
        final EventBuilder builder = new EventBuilder()
            .withMessage(thrown.getMessage())
            .withLevel(Event.Level.FATAL)
            .withLogger(_UNHANDLED_EXCEPTION_LOGGER_NAME)
            .withSentryInterface(new ExceptionInterface(thrown))
        ;

        String fingerprintGroup = SentryExceptionFingerprinter.getFingerprintGroupForException(thrown);

        // dont set the fingerprint if we couldn't group the exception
        if(!TextUtils.isEmpty(fingerprintGroup))
        {
            builder.withFingerprint(fingerprintGroup);
        }

        captureSentryEventFromBuilder(builder);

        if (_previousHandler != null) {
            _previousHandler.uncaughtException(t, thrown);
        }
    }
}
