/*
 * Each activity lifecycle callback writes one info-level Android log line, using the tag that a
 * subclass passes to the protected constructor.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Shared by the analytics SDKs' stand-ins: logs each lifecycle callback under the SDK's tag, with
 * the activity's class name, and does nothing more.
 */
public class LoggingActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final String _tag;

    protected LoggingActivityLifecycleCallbacks(String tag) {
        _tag = tag;
    }

    private void log(String callback, Activity activity) {
        Log.i(_tag, callback + " " + activity.getClass().getName());
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { log("onActivityCreated", activity); }
    @Override public void onActivityStarted(Activity activity) { log("onActivityStarted", activity); }
    @Override public void onActivityResumed(Activity activity) { log("onActivityResumed", activity); }
    @Override public void onActivityPaused(Activity activity) { log("onActivityPaused", activity); }
    @Override public void onActivityStopped(Activity activity) { log("onActivityStopped", activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { log("onActivitySaveInstanceState", activity); }
    @Override public void onActivityDestroyed(Activity activity) { log("onActivityDestroyed", activity); }
}
