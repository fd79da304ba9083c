/*
 * Builds a system notification from the extras of a Bundle: title, message, icon names, accent
 * color, id and the raw notification JSON. buildNotification attaches a tap action that relaunches
 * the app's launcher activity, applies each configure step in turn, then builds with the call
 * suited to the API level. Any exception along the way is logged and yields null instead of a
 * notification. Icons are resolved by name as drawable resources in the app package, and the large
 * icon falls back to asset files.
 */
package com.cyravo.applinks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.util.Locale;

public class BundleNotificationBuilder extends Notification.Builder {
    private static final String _DRAWABLE  = "drawable";
    private static final String _LOG_TAG = "BundleNotifBuilder";

    /**
     * Read from "notificationId", where a missing key gives 0. It is used as the PendingIntent
     * request code, so each id gets its own tap action.
     */
    private int _notificationId;
    private Bundle _bundle;
    private Context _context;

    public BundleNotificationBuilder(Context context, Bundle bundle){
        super(context);
        _context = context;
        _bundle = bundle;
        _notificationId = _bundle.getInt("notificationId");
    }

    /**
     * Plain build() is blocked so every caller goes through buildNotification, which chooses
     * build() or getNotification() by API level.
     */
    @Override
    public Notification build(){
        String error = "This method must not be called due to backwards compatibility requirements.";
        throw new UnsupportedOperationException(error);
    }

    public Notification buildNotification(){
        Notification notification = null;

        try{
            Intent intent = createOnClickIntent();
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
            // replaces its extras, so showing id 7 again carries the newest payload.
            PendingIntent activity = PendingIntent.getActivity(_context, _notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            setContentIntent(activity);
            configureNotification();
            notification = backwardsCompatibleBuild();
        }
        catch(Exception e){
            Log.e(_LOG_TAG, String.format(Locale.US, "Failed to build Notification: %1s", e.getMessage()));
        }

        return notification;
    }

    private Notification backwardsCompatibleBuild(){
        // getNotification is the pre-Jelly Bean (API 16) way to produce the same object.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                ? super.build()
                : super.getNotification();
    }

    private void configureNotification() throws Exception {
        configureNotificationTitle();
        configureNotificationMessage();
        configureNotificationIcons();
        configureNotificationAccentColor();
        configureNotificationSound();
        setAutoCancel(true);
    }

    /**
     * Builds an explicit intent to the launcher activity's class that carries only the raw JSON
     * under "notification". That is the extra NotificationReceiver.checkForNotification looks for
     * when the app opens. Throws when the package has no launch intent.
     */
    private Intent createOnClickIntent() throws NullPointerException {
        Intent baseIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
        if (baseIntent == null){
            throw new NullPointerException("Context for NotificationPublisher has no launch Intent.");
        }
        String launchClass = baseIntent.getComponent().getClassName();
        ComponentName componentToRunName = new ComponentName(_context.getPackageName(), launchClass);

        Intent onClickIntent = new Intent().setComponent(componentToRunName);
        onClickIntent.putExtra("notification", _bundle.getString("notification"));

        return onClickIntent;
    }

    private void configureNotificationTitle() {
        if(_bundle.containsKey("title")){
            String title = _bundle.getString("title");
            setContentTitle(title);
        }
    }

    private void configureNotificationMessage() {
        if(_bundle.containsKey("message")){
            String message = _bundle.getString("message");
            setContentText(message);
        }
    }

    private void configureNotificationIcons() throws Exception {
        // Missing names default to empty strings. An empty or unknown small icon name makes
        // getResourceIDForImageByName throw, which aborts the whole build.
        String smallIconName = _bundle.getString("smallIcon", "");
        String largeIconName = _bundle.getString("largeIcon", "");
        int resourceID = getResourceIDForImageByName(smallIconName);
        setSmallIcon(resourceID);

        Bitmap largeIcon = getBitmapForImageByName(largeIconName);
        // decodeResource and decodeStream return null for data they cannot decode, so the large
        // icon is set only when a bitmap was produced.
        if(largeIcon != null){
            setLargeIcon(largeIcon);
        }
    }

    private int getResourceIDForImageByName(String imageName) throws Exception{
        try{
            // getIdentifier looks up a drawable by name in this app's package and returns 0 when
            // none exists. For example, "ic_stat" resolves only if a drawable named ic_stat is
            // packaged.
            int resourceID = _context.getResources().getIdentifier(imageName, _DRAWABLE, _context.getPackageName());
            if(resourceID == 0){
                // Thrown inside the try so the catch below logs it and rewraps it with the same
                // uniform message a lookup exception gets.
                throw new IllegalArgumentException(String.format("%1s is not a valid resource name.", imageName));
            }
            return resourceID;
        }
        catch (Exception e){
            String message = String.format(Locale.US, "Can't find notification icon \"%1s\" in resources.", imageName);
            Log.e(_LOG_TAG, message);
            throw new IllegalArgumentException(message, e);
        }
    }

    private Bitmap getBitmapForImageByName(String imageName) throws Exception{
        Bitmap icon = null;
        try {
            int resourceID = getResourceIDForImageByName(imageName);
            icon = BitmapFactory.decodeResource(_context.getResources(), resourceID);
        }
        catch(Exception getResourceException){
            // This means the resource couldn't be found.
            // Attempt to look up the icon by name in assets instead.
            String message = String.format(Locale.US, "Exception Loading Notification Large Icon \"%1s\" via resource ID: %2s", imageName, getResourceException.getMessage());
            Log.e(_LOG_TAG, message);

            // Runs inside the catch, so an asset failure, which getBitmapFromAssetStream rethrows,
            // propagates out and fails the build.
            icon = getBitmapFromAssetStream(imageName);
        }

        return icon;
    }

    private Bitmap getBitmapFromAssetStream(String imageName) throws Exception{
        Bitmap bitmap = null;
        AssetManager assets  = _context.getAssets();

        try {
            // The name is a path relative to the assets root, such as "icons/large.png".
            InputStream imageAsStream = assets.open(imageName);
            bitmap = BitmapFactory.decodeStream(imageAsStream);
            imageAsStream.close();
        }
        catch(Exception getAssetStreamException){
            String message = String.format(Locale.US, "Exception Loading Notification Large Icon \"%1s\" from Asset Stream: %2s", imageName, getAssetStreamException.getMessage());
            Log.e(_LOG_TAG, message);
            throw getAssetStreamException;
        }

        return bitmap;
    }

    private void configureNotificationAccentColor() {
        // 0 doubles as "no color" and is skipped. setColor exists only from Lollipop (API 21) on.
        int accentColor = _bundle.getInt("accentColor", 0);
        boolean canUpdateAccentColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && accentColor != 0;
        if(canUpdateAccentColor){
            setColor(accentColor);
        }
    }

    private void configureNotificationSound(){
        // Always the device's default notification sound; no bundle value changes it.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        setSound(soundUri);
    }
}
