package com.localytics.android;

import android.content.Context;

import standin.LoggingActivityLifecycleCallbacks;

/**
 * Stand-in for Localytics' lifecycle callbacks; the SDK is not served here. It logs each callback
 * it gets under tag "Localytics".
 */
public class LocalyticsActivityLifecycleCallbacks extends LoggingActivityLifecycleCallbacks {
    public LocalyticsActivityLifecycleCallbacks(Context context) {
        super("Localytics");
    }
}
