/*
 * Turns a broadcast that carries a serialized local notification into either an in-app callback or
 * a status-bar notification. It rebuilds a Notification from the "extraData" JSON extra and fills
 * a launch intent for the main activity with the title, the body and the re-serialized data. When
 * this app's process is among the running processes and SGNMobile.activeInstance reports active,
 * the intent goes straight to processLocalNotification; otherwise a notification is posted whose
 * tap opens the app.
 */
package com.lantatra.mobile;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Notification notification = new Notification(intent.getStringExtra("extraData"));

		// With no stored title, the application label is shown instead.
		String alertTitle = notification.getAlertTitle() !=null ? notification.getAlertTitle() : ContextUtils.get(context).getApplicationName();
		String alertBody = notification.getAlertBody();
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = ContextUtils.get(context).getDrawable("GCMNotificationIcon", "ic_gcm_notification");
		android.app.Notification n = new android.app.Notification(icon, alertBody, System.currentTimeMillis());
		n.flags = android.app.Notification.FLAG_AUTO_CANCEL;
		n.defaults |= android.app.Notification.DEFAULT_SOUND;
		
		Intent launchIntent = ContextUtils.get(context).getLaunchIntent();
		launchIntent.putExtra("extendedTitle", alertTitle);
		launchIntent.putExtra("extendedText", alertBody);
		launchIntent.putExtra("extraData", notification.toJSONString());
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		boolean active = false;
		// The loop does not break, so active ends true if any entry matches the package name.
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals(context.getApplicationContext().getPackageName())) {
				active = true;
			}
		}

		if (active && SGNMobile.activeInstance != null && SGNMobile.activeInstance.isActive()) {
			SGNMobile.activeInstance.processLocalNotification(launchIntent);
		} else {

			launchIntent.putExtra("openApp", true);

			// The raw payload's hash is both the request code and the notification id, so an
			// identical payload replaces the earlier pending intent (FLAG_CANCEL_CURRENT) and
			// notification, while different payloads stack.
			int notificationId = intent.getStringExtra("extraData").hashCode();
			
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			n.setLatestEventInfo(context, alertTitle, alertBody, pendingIntent);
			n.ledOnMS = 200;
			n.ledOffMS = 200;

			notificationManager.notify(notificationId, n);
		}
	}
}
