/*
 * Holds the context data attached to every Sentry event: the device's Android ID, a deployment
 * environment from manifest meta-data, and an optional user with tags. The context constructor
 * reads the first two once, and the setters can replace them later. SentryAndroid calls
 * applyDataToEventBuilder on each event before capture, so the event carries whatever values are
 * in place at that moment.
 */
package com.cyravo.reporting.sentry.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.UserInterface;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class SentryDataHelper
{
    // Static
    // ---------------------------------------------------------------------------------------------
    private static final String _LOG_TAG = "SentryDataHelper";
    /**
     * Meta-data key looked up in the application manifest. Its value becomes the event
     * environment.
     */
    private static final String _ENVIRONMENT_METADATA_KEY = "com.cyravo.reporting.sentry.environment";
    private static final String _ANDROID_ID_TAG_KEY = "android_id";

    // Global Payload Vars
    // ---------------------------------------------------------------------------------------------
    private String _environment = null;
    /**
     * Null when Settings.Secure returned nothing or threw. The android_id tag is then left off.
     */
    private String _androidId = null;

    // User Vars
    // ---------------------------------------------------------------------------------------------
    private UserInterface _user;
    /**
     * Tags sent on every event. They are emptied by each setUser and clearUser call.
     */
    private Hashtable<String, String> _userTags = new Hashtable<String, String>();

    // Constructors
    // ---------------------------------------------------------------------------------------------
    public SentryDataHelper() {

    }

    public SentryDataHelper(Context context) {
        _androidId = SentryDataHelper.getAndroidIdForContext(context);
        _environment = SentryDataHelper.getEnvironmentForContext(context);
    }

    // Global Data Methods
    // ---------------------------------------------------------------------------------------------
    public void setAndroidId(String id) {
        _androidId = id;
    }

    public void setEnvironment(String env) {
        _environment = env;
    }

    private static String getAndroidIdForContext(Context context) {
        String androidId = null;

        try {
            // Returns null when the setting is absent. Any exception is logged and also yields
            // null, so the constructor goes on.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex)
        {
            String msg = String.format(
                    "Failed to read Android ID from Settings.Secure:\n%1s",
                    ex.getMessage()
            );

            Log.e(_LOG_TAG, msg);
        }

        return androidId;
    }

    public String getAndroidId() {
        return _androidId;
    }

    private static String getEnvironmentForContext(Context context) {
        String env = null;

        try {
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The resulting NullPointerException
            // is caught below, leaving env null.
            env = ai.metaData.getString(_ENVIRONMENT_METADATA_KEY);
        } catch (Exception ex) {
            String msg = String.format(
                    "Failed to read Sentry environment from manifest metadata:\n%1s",
                    ex.getMessage()
            );

            Log.e(_LOG_TAG, msg);
        }

        return env;
    }

    public String getEnvironment() {
        return _environment;
    }

    // User Data Methods
    // ---------------------------------------------------------------------------------------------
    public void setUser(String id, String username, String email, String ip, String[] tagKeys, String[] tagValues) {
        // This runs first because it clears the previous user's tags. The new tags are added after
        // it.
        this.setUser(id, username, email, ip);

        if (tagKeys != null && tagValues != null) {
            // Pairs are taken up to the length of the shorter array, so 3 keys with 2 values give
            // 2 tags. A repeated key keeps its last value. A null key or value throws, since
            // Hashtable rejects nulls.
            for (int count = 0; count < tagKeys.length && count < tagValues.length; count++) {
                _userTags.put(tagKeys[count], tagValues[count]);
            }
        }
    }

    public void setUser(String id, String username, String email, String ip) {
        this.clearUser();

        // Must pass id, username, email, or ip to be valid, otherwise user fields will be cleared
        if (!TextUtils.isEmpty(id)
                || !TextUtils.isEmpty(username)
                || !TextUtils.isEmpty(email)
                || !TextUtils.isEmpty(ip)) {

            // Missing fields become empty strings so the UserInterface holds no nulls. Its
            // constructor takes them in the order id, username, ip, email.
            id = id == null ? "" : id;
            username = username == null ? "" : username;
            ip = ip == null ? "" : ip;
            email = email == null ? "" : email;

            _user = new UserInterface(id, username, ip, email);

        } else {
            // When all four are empty or null, the user stays cleared and has no tags.
            _user = null;
        }
    }

    public void clearUser() {
        _user = null;
        _userTags.clear();
    }

    public UserInterface getUser() {
        return _user;
    }

    public Map<String,String> getTagsForUser() {
        // A read-only view, so later tag changes show through it.
        return Collections.unmodifiableMap(_userTags);
    }

    // Add Data to EventBuilder
    // ---------------------------------------------------------------------------------------------
    public void applyDataToEventBuilder(EventBuilder builder) {
        applyUserDataToEventBuilder(builder);
        applyEnvironmentToEventBuilder(builder);
        applyGlobalTagsToEventBuilder(builder);
    }

    private void applyUserDataToEventBuilder(EventBuilder builder) {
        if (_user != null) {
            builder.withSentryInterface(_user);
        }

        // Tags are added even when _user is null. This happens when setUser got tags but only
        // empty identity fields.
        for (String key : _userTags.keySet()) {
            builder.withTag(key, _userTags.get(key));
        }
    }

    private void applyEnvironmentToEventBuilder(EventBuilder builder) {
        // A null or empty environment leaves the builder's environment untouched.
        if (!TextUtils.isEmpty(_environment)) {
            builder.withEnvironment(_environment);
        }
    }

    private void applyGlobalTagsToEventBuilder(EventBuilder builder) {
        if (!TextUtils.isEmpty(_androidId)) {
            builder.withTag(_ANDROID_ID_TAG_KEY, _androidId);
        }
    }


}
