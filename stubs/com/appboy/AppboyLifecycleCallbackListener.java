package com.appboy;

import standin.LoggingActivityLifecycleCallbacks;

/**
 * Stand-in for Appboy's lifecycle listener; the SDK is not served here. It logs each callback it
 * gets under tag "Appboy".
 */
public class AppboyLifecycleCallbackListener extends LoggingActivityLifecycleCallbacks {
    public AppboyLifecycleCallbackListener() {
        super("Appboy");
    }
}
