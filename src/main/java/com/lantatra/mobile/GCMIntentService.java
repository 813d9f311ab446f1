/*
 * Handles GCM callbacks: it supplies the sender ID, turns incoming push messages into either an
 * in-app callback or a status-bar notification, and records the registration ID. onMessage reads
 * the title, subtitle, url and pushid extras and picks the target: OpenPushActivity when a url is
 * present, otherwise the main launch intent. It copies all extras into a JSON string and checks
 * whether the app process is running and SGNMobile.activeInstance is active. Both branches send
 * push tracking through ServerNotification before delivering.
 */
package com.lantatra.mobile;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.jesusla.ane.Extension;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	private String[] senderIDs;
	
	@Override
	protected String[] getSenderIds(Context context) {
		// The sender ID is read once from the required "GCMSenderID" meta-data and cached for
		// later calls.
		if(senderIDs == null) {
			senderIDs = new String [] {getUtils().getRequiredProperty("GCMSenderID")};
		}
		
		return senderIDs;
	}

	@Override
	protected void onError(Context context, String errorId) {
		Extension.warn("onError %s", errorId);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMessage(Context context, Intent intent) {
		Extension.debug("onMessage %s [%s]", intent, intent.getExtras());
		Bundle extras = intent.getExtras();
		
		String title = extras.getString("title");
		// Fallback to app name
		if(title == null) {
			title = getUtils().getApplicationName();
		}
		
		String body = extras.getString("subtitle");
		
		// A missing or empty subtitle drops the message before any notification or tracking
		// happens.
		if(body == null || body.length() == 0) {
			Extension.warn("Ignoring empty notification");
			return;
		}

		String url = extras.getString("url");
		String pushId = extras.getString("pushid");
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = getUtils().getDrawable("GCMNotificationIcon", "ic_gcm_notification");
		android.app.Notification n = new android.app.Notification(icon, body, System.currentTimeMillis());
		n.flags = android.app.Notification.FLAG_AUTO_CANCEL;
		n.defaults |= android.app.Notification.DEFAULT_SOUND;

		
		Intent notifyIntent;
		if(url == null) {
			notifyIntent = getUtils().getLaunchIntent();
		} else {
			// OpenPushActivity receives the url below and opens it in a viewer.
			notifyIntent = new Intent(this, OpenPushActivity.class);
		}

		notifyIntent.putExtra("pushId", pushId);
		notifyIntent.putExtra("url", url);
		notifyIntent.putExtra("extendedTitle", title);
		notifyIntent.putExtra("extendedText", body);
		
		JSONObject json = new JSONObject();
		try {
			// Every extra is copied; a JSONException stops copying at the failing key, keeps the
			// keys already added, and the message is still delivered.
			for(String key : extras.keySet()) {
				json.put(key, extras.get(key));
			}
		} catch(JSONException ex) {
			Extension.warn("Filed json creation from push notification data");
		}
		
		String extraData = json.toString();
		notifyIntent.putExtra("extraData", extraData);

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		boolean active = false;
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals(getApplicationContext().getPackageName())) {
				active = true;
			}
		}

		if (active && SGNMobile.activeInstance != null && SGNMobile.activeInstance.isActive()) {
			ServerNotification.get().sendPushTracking(this, pushId);
			
			SGNMobile.activeInstance.processRemoteNotification(notifyIntent);
		} else {
			notifyIntent.putExtra("openApp", true);
			// The payload hash serves as both request code and notification id, so an identical
			// payload replaces the earlier notification.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, extraData.hashCode(), notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			n.setLatestEventInfo(this, title, body, pendingIntent);
			n.ledOnMS = 200;
			n.ledOffMS = 200;
			
			ServerNotification.get().sendPushTracking(this, pushId);
			
			notificationManager.notify(extraData.hashCode(), n);
		}
	}

	@Override
	protected void onRegistered(Context context, String id) {
		Extension.debug("onRegistered %s", id);
		
		ServerNotification.get().sendNewRegistration(this, id);
		
		// The id is saved under "id" in the "GCMInfo" preferences after it has been reported to
		// the server.
		SharedPreferences.Editor editor = context.getSharedPreferences("GCMInfo", MODE_PRIVATE).edit();
		editor.putString("id", id);
		editor.commit();
	}

	@Override
	protected void onUnregistered(Context context, String id) {
		Extension.debug("onUnregistered %s", id);
	}

	private ContextUtils getUtils() {
		return ContextUtils.get(this);
	}
}
