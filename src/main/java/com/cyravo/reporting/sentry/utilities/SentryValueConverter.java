/*
 * Turns the level and breadcrumb type names that arrive as plain strings into Sentry's enums. Each
 * method looks its string up in one of three fixed tables. The match is exact and case-sensitive,
 * so "fatal" or "Loud" misses, and a miss, an empty string or null gives a fixed fallback rather
 * than an exception.
 */
package com.cyravo.reporting.sentry.utilities;

import android.text.TextUtils;

import io.sentry.event.Breadcrumb;
import io.sentry.event.Event;

import java.util.Hashtable;

public final class SentryValueConverter
{
    private static final Hashtable<String, Event.Level> _SEVERITY_LEVEL_MAP = new Hashtable<String, Event.Level>()
    {
        {
            put("Fatal", Event.Level.FATAL);
            put("Error", Event.Level.ERROR);
            put("Warning", Event.Level.WARNING);
            put("Info", Event.Level.INFO);
            put("Debug", Event.Level.DEBUG);
        }
    };

    private static final Hashtable<String, Breadcrumb.Level> _BREADCRUMB_LEVEL_MAP = new Hashtable<String, Breadcrumb.Level>()
    {
        {
            // Breadcrumb.Level has no fatal value, so the name "Fatal" becomes CRITICAL here but
            // FATAL for events.
            put("Fatal", Breadcrumb.Level.CRITICAL);
            put("Error", Breadcrumb.Level.ERROR);
            put("Warning", Breadcrumb.Level.WARNING);
            put("Info", Breadcrumb.Level.INFO);
            put("Debug", Breadcrumb.Level.DEBUG);
        }
    };

    private static final Hashtable<String, Breadcrumb.Type> _BREADCRUMB_TYPE_MAP = new Hashtable<String, Breadcrumb.Type>()
    {
        {
            put("Default", Breadcrumb.Type.DEFAULT);
            put("Http", Breadcrumb.Type.HTTP);
            put("Navigation", Breadcrumb.Type.NAVIGATION);
            put("User", Breadcrumb.Type.USER);
        }
    };

    public
    static Event.Level getEventSeverityLevelWithString(String severityString)
    {
        // The emptiness test comes first because TextUtils.isEmpty is true for null, and
        // Hashtable.containsKey throws NullPointerException on a null key.
        if(!TextUtils.isEmpty(severityString) && _SEVERITY_LEVEL_MAP.containsKey(severityString))
        {
            return _SEVERITY_LEVEL_MAP.get(severityString);
        }

        // An unknown level is still reported as an error, e.g. "Loud" gives ERROR.
        return Event.Level.ERROR;
    }

    public
    static Breadcrumb.Level getBreadcrumbSeverityLevelWithString(String severityString)
    {
        if(!TextUtils.isEmpty(severityString) && _BREADCRUMB_LEVEL_MAP.containsKey(severityString))
        {
            return _BREADCRUMB_LEVEL_MAP.get(severityString);
        }

        return Breadcrumb.Level.INFO;
    }

    public
    static Breadcrumb.Type getBreadcrumbTypeWithString(String typeString)
    {
        if(!TextUtils.isEmpty(typeString) && _BREADCRUMB_TYPE_MAP.containsKey(typeString))
        {
            return _BREADCRUMB_TYPE_MAP.get(typeString);
        }

        return Breadcrumb.Type.DEFAULT;
    }
}
