/*
 * Adds the app's release, built from the installed package's version name and code, to each Sentry
 * event. SentryAndroid registers it on the stored client, and the client calls it while building
 * events.
 */
package com.cyravo.reporting.sentry.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;

import java.util.Locale;

public class DotsSentryBuilderHelper implements EventBuilderHelper {
    private Context builderContext = null;

    public DotsSentryBuilderHelper(Context context) {
        builderContext = context;
    }

    @Override
    public void helpBuildingEvent(EventBuilder eventBuilder) {
        try {
            PackageManager packageManager = this.builderContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(builderContext.getPackageName(), 0);

            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;

            // For version name 1.0 and code 1 this gives "1.0 (1)". Locale.US keeps the number in
            // ASCII digits.
            eventBuilder.withRelease(String.format(Locale.US, "%s (%d)", versionName, versionCode));
        } catch (PackageManager.NameNotFoundException ex) {
            // This only logs, so the builder is left without a release.
            Log.e(getClass().getName(), "Couldn't find package version: " + ex);
        }
    }
}
