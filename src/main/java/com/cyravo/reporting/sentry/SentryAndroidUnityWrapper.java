package com.cyravo.reporting.sentry;

import android.content.Context;

/**
 * Holds the process's one SentryAndroid. DotsClassicActivity starts it, and the Unity side reaches
 * it through getInstance().
 */
public final class SentryAndroidUnityWrapper
{
    private static SentryAndroid _instance;

    /**
     * Creates the instance once; a later call keeps it. A failed start leaves null, and the next
     * call tries again.
     */
    public static synchronized void init(Context context)
    {
        if (_instance == null)
        {
            _instance = SentryAndroid.createWithContext(context);
        }
    }

    public static synchronized SentryAndroid getInstance()
    {
        return _instance;
    }
}
