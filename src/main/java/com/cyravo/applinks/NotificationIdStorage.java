/*
 * Keeps the ids of scheduled notifications as strings in a private SharedPreferences file, so they
 * can later be cancelled in bulk. Store and remove both read the current set through
 * getAllStoredIds, change that copy and commit it back under the same file and key. Each method
 * logs a failure and rethrows it. The context from the constructor or setContext is the one every
 * call uses.
 */
package com.cyravo.applinks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NotificationIdStorage {
    private static final String _LOG_TAG = "NotifStorage";
    /**
     * Used both as the preferences file name and as the key of the string set inside it.
     */
    private static final String _NOTIFICATION_IDS_STORAGE_TAG = "NotificationIdStorage";

    private Context _storageContext;

    public NotificationIdStorage(Context storageContext){
        _storageContext = storageContext;
    }

    public void setContext(Context storageContext){
        _storageContext = storageContext;
    }

    public void storeIdInStorage(int notificationId) throws Exception{
        Log.v(_LOG_TAG, String.format(Locale.US, "Storing Notification ID: %1d", notificationId));
        try{
            SharedPreferences storage = _storageContext.getSharedPreferences(
                    _NOTIFICATION_IDS_STORAGE_TAG,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            // getAllStoredIds returns a fresh copy, so writing the edited copy back is what
            // replaces the stored set. Adding an id already present leaves the set unchanged.
            Set<String> storedIds = getAllStoredIds();
            storedIds.add(String.valueOf(notificationId));
            editor.putStringSet(_NOTIFICATION_IDS_STORAGE_TAG, storedIds);
            // commit writes synchronously, so a later getAllStoredIds sees the new id.
            editor.commit();
        }
        catch (Exception storeException){
            String message = String.format(Locale.US, "Error storing notification ID \"%1d\": %2s", notificationId, storeException.getMessage());
            Log.e(_LOG_TAG, message);
            throw storeException;
        }
    }

    public void removeIdFromStorage(int notificationId) throws Exception {
        Log.v(_LOG_TAG, String.format(Locale.US, "Removing Notification ID: %1d", notificationId));
        try {
            SharedPreferences storage = _storageContext.getSharedPreferences(
                    _NOTIFICATION_IDS_STORAGE_TAG,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            Set<String> storedIds = getAllStoredIds();
            // Removing an id that was never stored changes nothing, but the set is still
            // committed.
            storedIds.remove(String.valueOf(notificationId));
            editor.putStringSet(_NOTIFICATION_IDS_STORAGE_TAG, storedIds);
            editor.commit();
        }
        catch(Exception removeException) {
            String message = String.format(Locale.US, "Error removing notification ID \"%1d\": %2s", notificationId, removeException.getMessage());
            Log.e(_LOG_TAG, message);
            throw removeException;
        }
    }

    public Set<String> getAllStoredIds() throws Exception{
        Set<String> emptySet = new HashSet<String>();
        try {
            SharedPreferences storage = _storageContext.getSharedPreferences(
                    _NOTIFICATION_IDS_STORAGE_TAG,
                    Context.MODE_PRIVATE);
            // A set returned by getStringSet must not be modified in place, hence the copy. With
            // nothing stored, the empty default is copied, so callers get a mutable set.
            Set<String> storedIds = new HashSet<String>(storage.getStringSet(_NOTIFICATION_IDS_STORAGE_TAG, emptySet));
            return storedIds;
        }
        catch (Exception retrieveException){
            String message = String.format(Locale.US, "Error getting all notification IDs: %1s", retrieveException.getMessage());
            Log.e(_LOG_TAG, message);
            throw retrieveException;
        }
    }
}
