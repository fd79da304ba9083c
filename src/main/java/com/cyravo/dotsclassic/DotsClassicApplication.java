/*
 * Registers Localytics and Appboy activity lifecycle listeners when the process starts, so both
 * see every activity's lifecycle events from then on.
 */
package com.cyravo.dotsclassic;

import android.app.Application;

import com.appboy.AppboyLifecycleCallbackListener;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

public class DotsClassicApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener());
	}
}
