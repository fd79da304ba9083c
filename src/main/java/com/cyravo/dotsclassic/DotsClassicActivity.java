/*
 * Hosts the Unity player with the Appboy integration. It starts Sentry crash reporting and passes
 * saved state and new intents to the app-link and notification handlers. On a configuration change
 * it sends the current default language code to the Unity scene.
 */
package com.cyravo.dotsclassic;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.appboy.unity.AppboyUnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;
import com.cyravo.applinks.AppLinkHandler;
import com.cyravo.applinks.NotificationReceiver;
import com.cyravo.reporting.sentry.SentryAndroidUnityWrapper;

import java.util.Locale;

public class DotsClassicActivity extends AppboyUnityPlayerNativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SentryAndroidUnityWrapper.init(getApplicationContext());

        AppLinkHandler.onCreate(savedInstanceState);
        NotificationReceiver.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getCurrentLocale(getApplicationContext());

        String langCode = Locale.getDefault().getLanguage();
        // Sends the language code, such as "en", to the Unity object named "Global Managers". The
        // code comes from the process default locale.
        UnityPlayer.UnitySendMessage("Global Managers", "ConfigurationsChanged", langCode);
    }

    Locale getCurrentLocale(Context context){
        return getLocaleFromConfig(context.getResources().getConfiguration());
    }

    Locale getLocaleFromConfig(Configuration config){
        // API 24 and later have a locale list whose first entry is the primary locale. Older
        // versions only have the single deprecated field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        } else{
            return config.locale;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Both handlers get the same intent, with the link handler called first.
        AppLinkHandler.onNewIntent(intent);
        NotificationReceiver.onNewIntent(intent);
    }
}
