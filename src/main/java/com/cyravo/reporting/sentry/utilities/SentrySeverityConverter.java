package com.cyravo.reporting.sentry.utilities;

import android.text.TextUtils;

import com.getsentry.raven.event.Event;

import java.util.Hashtable;

public final class SentrySeverityConverter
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

    public
    static Event.Level getSeverityLevelWithString(String severityString)
    {
        if(!TextUtils.isEmpty(severityString) && _SEVERITY_LEVEL_MAP.containsKey(severityString))
        {
            return _SEVERITY_LEVEL_MAP.get(severityString);
        }

        return Event.Level.ERROR;
    }
}
