/*
 * Forwards the URI that opened or re-entered the Unity activity to a Unity GameObject as a string.
 * Both lifecycle hooks pass the intent's data through sendAppLinkToUnity. A missing link surfaces
 * there as IllegalArgumentException, which each hook turns into a verbose log line.
 */
package com.cyravo.applinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class AppLinkHandler {

	private static final String _APP_LINK_HANDLER_GAMEOBJECT_NAME = "AppLinkHandler";
	private static final String _APP_LINK_HANDLER_METHOD_NAME = "HandleAppLink";
	
	public static void onNewIntent(Intent intent){
        try {
			sendAppLinkToUnity(intent.getData());
        }catch (IllegalArgumentException e){
            Log.v("AppLinkHandler", "No app link supplied with new intent.");
        }
	}
	
	public static void onCreate(Bundle savedInstanceState){
		// Reads the intent the current Unity activity was started with, so a link that
		// cold-launched the app is also delivered.
		Intent intent = UnityPlayer.currentActivity.getIntent();
        try {
			sendAppLinkToUnity(intent.getData());
        }catch (IllegalArgumentException e){
            Log.v("AppLinkHandler", "No app link supplied on app launch.");
        }

	}	
	
	/**
	 * Null URIs and URIs whose string form is empty fail the same check, so callers only catch one
	 * exception type.
	 */
	public static void sendAppLinkToUnity(Uri data) throws IllegalArgumentException {
		String dataUrl = (data == null) ? null: data.toString();
		if (TextUtils.isEmpty(dataUrl))
			throw new IllegalArgumentException("No data supplied to sendAppLinkToUnity.");
		UnityPlayer.UnitySendMessage(_APP_LINK_HANDLER_GAMEOBJECT_NAME, _APP_LINK_HANDLER_METHOD_NAME, dataUrl);		
	}
}
