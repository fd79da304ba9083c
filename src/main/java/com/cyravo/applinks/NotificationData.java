/*
 * Parses a notification request from a JSON string and repackages it as intent extras addressed to
 * NotificationPublisher. Every field is required. A missing or wrongly typed key makes the
 * constructor log and rethrow, so no partly filled object is returned.
 */
package com.cyravo.applinks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class NotificationData {
    private static final String _LOG_TAG = "NotifIntentGenerator";

    /**
     * Kept verbatim and passed on under the "notification" extra, the key
     * BundleNotificationBuilder copies into its tap intent.
     */
    private String _rawNotificationData;

    public int id;
    private String _title;
    private String _message;
    private String _smallIconName;
    private String _largeIconName;
    public int secondsToNotification;
    private int _accentColor;

    public NotificationData(String rawNotificationData) throws Exception{
        _rawNotificationData = rawNotificationData;
        try {
            JSONObject notification = new JSONObject(_rawNotificationData);
            this.id = notification.getInt("notificationId");
            this.secondsToNotification = notification.getInt("secondsToNotification");
            this._title = notification.getString("title");
            this._message = notification.getString("message");
            _smallIconName = notification.getString("smallIcon");
            _largeIconName = notification.getString("largeIcon");
            this._accentColor = notification.getInt("accentColor");
        }
        catch(Exception e) {
            Log.e(_LOG_TAG, "Unable to parse notification json: " + e.getMessage());
            throw e;
        }
    }

    /**
     * The extra keys match those BundleNotificationBuilder reads from its Bundle, so renaming one
     * here requires the same change there.
     */
    public Intent generateIntent(Activity forActivity){
        Intent intent = new Intent(forActivity, NotificationPublisher.class);

        intent.putExtra("notificationId", id);
        intent.putExtra("secondsToNotification", secondsToNotification);
        intent.putExtra("title", _title);
        intent.putExtra("message", _message);
        intent.putExtra("notification", _rawNotificationData);
        intent.putExtra("smallIcon", _smallIconName);
        intent.putExtra("largeIcon", _largeIconName);
        intent.putExtra("accentColor", _accentColor);

        return intent;
    }
}
