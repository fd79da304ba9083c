package com.cyravo.reporting.sentry.utilities;

import android.util.Log;

import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.StackTraceInterface;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts raw managed crash data into a type that can be directly
 * sent to Sentry.io's native API.
 */
public class SentryExceptionBuilder {
    // Constants
    private static final String _LOG_TAG =
            "SentryExceptionBuilder";

    private static final String _EMPTY_EVENT_TITLE = "No Event Title";

    // SentryException related JSON keys
    private static final String _SENTRY_EXCEPTION_MESSAGE_JSON_KEY =
            "message";

    private static final String _SENTRY_EXCEPTION_TYPE_JSON_KEY =
            "type";

    private static final String _SENTRY_EXCEPTION_MODULE_JSON_KEY =
            "module";

    // StackTraceElement related JSON keys
    private static final String _STACK_FRAME_DECLARING_CLASS_JSON_KEY =
            "declaringClass";

    private static final String _STACK_FRAME_FUNCTION_JSON_KEY =
            "function";

    private static final String _STACK_FRAME_FILENAME_JSON_KEY =
            "filename";

    private static final String _STACK_FRAME_LINE_JSON_KEY =
            "line";

    // Fields
    private EventBuilder _sentryEventBuilder;

    private StackTraceInterface _stackTraceInterface;

    private ExceptionInterface _exceptionInterface;

    /**
     * Interprets and configures an EventBuilder with the provided crash report data.
     *
     * @param title The title of the report.
     *
     * @param severityLevel The severity level of the report.
     *
     * @param logger The logger name associated with the report.
     *
     * @param culprit The culprit of the report.
     *
     * @param tagKeys An array of tag keys associated with the report.
     *
     * @param tagValues An array of tag values associated with the report.
     *                  Indexes of this array must match that of tagKeys.
     *
     * @param extraKeys An array of extra keys associated with the report.
     *
     * @param extraValues An array of extra values associated with the report.
     *                    Indexes of this array must match that of extraKeys.
     *
     * @param exceptionData An array of JSON strings that each represent an exception thrown
     *                      by application code.
     *
     * @param sentryStackFrames An array of JSON strings that each represent a frame in a managed
     *                          stack trace.
     *
     * @param fingerprint An array of strings to act as capture groups for related exceptions.
     */
    public SentryExceptionBuilder(String title,
                                  String severityLevel,
                                  String logger,
                                  String culprit,
                                  String[] tagKeys,
                                  String[] tagValues,
                                  String[] extraKeys,
                                  String[] extraValues,
                                  String[] exceptionData,
                                  String[] sentryStackFrames,
                                  String[] fingerprint) {
        // Converts the caller's severity string into Sentry's Event.Level before building.
        Event.Level serverLevel =
                SentryValueConverter.getEventSeverityLevelWithString(severityLevel);

        // Must exist before the apply and configure steps below, since they all write into it.
        _sentryEventBuilder = new EventBuilder();
        applyTagsToEventBuilder(tagKeys, tagValues);
        applyExtrasToEventBuilder(extraKeys, extraValues);
        applyFingerprintToEventBuilder(fingerprint);
        configureInterfaces(exceptionData, sentryStackFrames);

        // A null title falls back to a fixed placeholder, while a null logger or culprit becomes
        // an empty string.
        _sentryEventBuilder.withMessage(title == null ? _EMPTY_EVENT_TITLE : title)
                .withLevel(serverLevel)
                .withLogger(logger == null ? "" : logger)
                .withCulprit(culprit == null ? "" : culprit);
    }

    private void applyTagsToEventBuilder(String[] tagKeys,
                                         String[] tagValues) {
        if ((tagKeys != null) && (tagValues != null)) {
            // Pairs by index up to the shorter array. With 3 keys and 2 values, only the first 2
            // tags are applied and the extra key is ignored.
            for (int i = 0; (i < tagKeys.length) && (i < tagValues.length); i++) {
                String key = tagKeys[i];
                String value = tagValues[i];
                _sentryEventBuilder.withTag(key, value);
            }
        }
    }

    private void applyExtrasToEventBuilder(String[] extraKeys,
                                           String[] extraValues) {
        if ((extraKeys != null) && (extraValues != null)) {
            // Pairs by index up to the shorter array, so unmatched keys or values are ignored.
            for (int i = 0; (i < extraKeys.length) && (i < extraValues.length); i++) {
                String key = extraKeys[i];
                String value = extraValues[i];
                _sentryEventBuilder.withExtra(key, value);
            }
        }
    }

    private void applyFingerprintToEventBuilder(String[] fingerprint) {
        // A null or empty fingerprint leaves the builder's fingerprint unset.
        if (fingerprint != null && fingerprint.length != 0) {
            _sentryEventBuilder.withFingerprint(fingerprint);
        }
    }

    private void configureInterfaces(String[] exceptionJsonArray,
                                     String[] stackFrameJsonArray) {
        // Must run before exceptions are parsed, because each SentryException takes
        // _stackTraceInterface as its trace.
        _stackTraceInterface = getStacktraceInterfaceWithStacktraceData(stackFrameJsonArray);

        if (_stackTraceInterface != null) {
            _sentryEventBuilder.withSentryInterface(_stackTraceInterface);

            // Every parsed exception shares the single stack trace built above. Entries that fail
            // to parse are dropped, not sent as placeholders.
            _exceptionInterface = getExceptionInterfaceWithExceptionData(exceptionJsonArray);

            if (_exceptionInterface != null) {
                _sentryEventBuilder.withSentryInterface(_exceptionInterface);
            }
        }
    }

    private ExceptionInterface getExceptionInterfaceWithExceptionData(String[] exceptionJsonArray) {
        ExceptionInterface exceptionInterface = null;

        if (exceptionJsonArray != null && exceptionJsonArray.length != 0) {
            ArrayDeque<SentryException> exceptionDeque = new ArrayDeque<>();

            // Keeps input order, skipping entries that fail. For example, 3 strings with the
            // middle one malformed give a deque of 2.
            for (int i = 0; i < exceptionJsonArray.length; i++) {
                SentryException sentryException =
                        getSentryExceptionWithExceptionData(exceptionJsonArray[i]);

                if (sentryException != null) {
                    exceptionDeque.add(sentryException);
                }
            }

            if (!exceptionDeque.isEmpty()) {
                // Stays null when no entry parsed, so no exception interface is attached rather
                // than an empty one.
                exceptionInterface = new ExceptionInterface(exceptionDeque);
            }
        }

        return exceptionInterface;
    }

    private SentryException getSentryExceptionWithExceptionData(String exceptionJson) {
        SentryException sentryException = null;

        try {
            JSONObject jsonObject = new JSONObject(exceptionJson);
            // All three keys are required. If any is absent, getString throws and this entry is
            // skipped.
            String message = jsonObject.getString(_SENTRY_EXCEPTION_MESSAGE_JSON_KEY);
            String type = jsonObject.getString(_SENTRY_EXCEPTION_TYPE_JSON_KEY);
            String module = jsonObject.getString(_SENTRY_EXCEPTION_MODULE_JSON_KEY);

            sentryException = new SentryException(message,
                    type,
                    module,
                    _stackTraceInterface);
        } catch (JSONException jsonException) {
            String msg = String.format("Unable to parse Sentry exception JSON:\n%1s",
                    jsonException.getMessage());
            Log.e(_LOG_TAG, msg);
        } catch (Exception e) {
            // Catches anything else so one bad entry cannot abort the constructor. The entry is
            // logged and null is returned.
            String msg = String.format("Unable to create Sentry exception from JSON:\n%1s",
                    e.getMessage());
            Log.e(_LOG_TAG, msg);
        }

        return sentryException;
    }

    private StackTraceInterface getStacktraceInterfaceWithStacktraceData(
            String[] stacktraceJsonArray) {
        StackTraceInterface stackTraceInterface;

        if (stacktraceJsonArray == null || stacktraceJsonArray.length == 0) {
            Log.i(_LOG_TAG, "Empty stacktrace provided from managed code. Generating native trace.");
            // Captures the calling thread's trace at construction, so it includes this builder's
            // own frames.
            stackTraceInterface = new StackTraceInterface(Thread.currentThread().getStackTrace());
        } else {
            ArrayList<StackTraceElement> stackTraceElements = new ArrayList<>();

            for (int i = 0; i < stacktraceJsonArray.length; i++) {
                StackTraceElement stackTraceElement =
                        getSentryStackTraceElementWithStackFrameData(stacktraceJsonArray[i]);

                if (stackTraceElement != null) {
                    stackTraceElements.add(stackTraceElement);
                }
            }

            // If every frame fails to parse, this is an empty trace. The native fallback above
            // applies only to a null or empty input array.
            stackTraceInterface =
                    new StackTraceInterface(
                            stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]));
        }

        return stackTraceInterface;
    }

    private StackTraceElement getSentryStackTraceElementWithStackFrameData(String stackFrameJson) {
        StackTraceElement stackTraceElement = null;

        try {
            JSONObject jsonObject = new JSONObject(stackFrameJson);

            int line;
            try {
                // A missing or non-integer line is tolerated and becomes 0. The class, function
                // and filename keys are required, and a missing one drops the whole frame.
                line = jsonObject.getInt(_STACK_FRAME_LINE_JSON_KEY);
            } catch (JSONException exception) {
                Log.i(_LOG_TAG, "Stack frame line number unavailable.");
                line = 0;
            }

            stackTraceElement =
                    new StackTraceElement(jsonObject.getString(_STACK_FRAME_DECLARING_CLASS_JSON_KEY),
                            jsonObject.getString(_STACK_FRAME_FUNCTION_JSON_KEY),
                            jsonObject.getString(_STACK_FRAME_FILENAME_JSON_KEY),
                            line);
        } catch (JSONException jsonException) {
            String msg = String.format("Unable to parse stack frame JSON:\n%1s",
                    jsonException.getMessage());
            Log.e(_LOG_TAG, msg);
        } catch (Exception e) {
            // Catches anything else so one bad frame cannot abort the constructor. The frame is
            // logged and null is returned.
            String msg = String.format("Unable to create stack frame from JSON:\n%1s",
                    e.getMessage());
            Log.e(_LOG_TAG, msg);
        }

        return stackTraceElement;
    }

    /**
     * @return The Event built from the data configured in this builder.
     */
    public Event build() {
        return _sentryEventBuilder.build();
    }

    /**
     * Returns the live builder, not a copy, so changes made through it also show up in build().
     */
    public EventBuilder getConfiguredBuilder() {
        return _sentryEventBuilder;
    }
}
