/*
 * Drives local notifications through the context as ActionScript would, checking that scheduling,
 * listing and cancelling set and clear AlarmManager alarms. A fired alarm is posted as a system
 * notification while the activity is paused, and handed straight to ActionScript's onNotification
 * while it is in front. An alarm is fired by sending its PendingIntent by hand and idling the main
 * looper. What reached ActionScript is read from the context's log lines.
 */
package com.lantatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalNotificationTest extends AneTestCase {

	/**
	 * Builds the map ActionScript would pass: fireDate as a Date and a userInfo map holding a
	 * Long. alertTitle is added only when a title is given, so tests can tell two notifications
	 * apart by that key.
	 */
	private static Map<String, Object> notification(long fireTime, String title) {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("fireDate", new Date(fireTime));
		json.put("alertBody", "Your energy is full");
		json.put("userInfo", Collections.singletonMap("level", 3L));
		if (title != null) {
			json.put("alertTitle", title);
		}
		return json;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void scheduleListCancelAndPresent() {
		SGNMobile ane = start();
		long inOneHour = System.currentTimeMillis() + 3600000;
		Map<String, Object> first = notification(inOneHour, "Energy");
		ane.call("scheduleLocalNotification", first);
		ane.call("scheduleLocalNotification", notification(inOneHour + 60000, null));
		// The first alarm scheduled, an hour out, is the next one; the second is a minute later.
		assertEquals(inOneHour, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(2, alarms().getScheduledAlarms().size());

		List<?> listed = (List<?>) ane.call("scheduledLocalNotifications");
		assertEquals(2, listed.size());
		// The listing's order isn't relied on; the entry with alertTitle is the first one
		// scheduled.
		Map<?, ?> listedFirst = (Map<?, ?>) (((Map<?, ?>) listed.get(0)).containsKey("alertTitle") ? listed.get(0) : listed.get(1));
		assertEquals("Your energy is full", listedFirst.get("alertBody"));
		// fireDate comes back as Date.toString text, not as a Date.
		assertEquals(new Date(inOneHour).toString(), listedFirst.get("fireDate"));
		// The level must come back as the Long 3L, not an Integer, for the maps to be equal.
		assertEquals(Collections.singletonMap("level", 3L), listedFirst.get("userInfo"));

		// Cancelling with the same map removes one alarm of the two and its listing.
		ane.call("cancelLocalNotification", first);
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(1, ((List<?>) ane.call("scheduledLocalNotifications")).size());

		ane.call("cancelAllLocalNotifications");
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertEquals(0, ((List<?>) ane.call("scheduledLocalNotifications")).size());

		// Presented now: the alarm fires at once and the notification is no longer listed.
		ane.call("presentLocalNotificationNow", notification(0, null));
		// fireDate is the epoch here; presenting now sets the alarm for the current time, checked
		// to within five seconds.
		assertTrue(System.currentTimeMillis() - alarms().peekNextScheduledAlarm().triggerAtTime < 5000);
		assertEquals(0, ((List<?>) ane.call("scheduledLocalNotifications")).size());
	}

	@Test
	public void alarmInTheBackgroundPostsANotificationThatOpensTheApp() throws Exception {
		ActivityController<AppEntry> app = launch(null);
		// Pausing puts the app in the background, which makes the fired alarm post a notification
		// instead of calling ActionScript.
		app.pause();
		SGNMobile.activeInstance.call("scheduleLocalNotification", notification(System.currentTimeMillis() + 1000, null));
		// Sends the alarm's PendingIntent as AlarmManager would when it goes off; idle then runs
		// what it queued on the main looper.
		alarms().getNextScheduledAlarm().operation.send();
		idle();

		assertEquals(0, logged("LOCAL_NOTIFICATION"));
		android.app.Notification posted = notifications().getActiveNotifications()[0].getNotification();
		// With no alertTitle the notification takes the title SGN Mobile.
		assertEquals("SGN Mobile", shadowOf(posted).getContentTitle());
		assertEquals("Your energy is full", shadowOf(posted).getContentText());
		assertEquals(R.drawable.ic_gcm_notification, posted.icon);

		Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(AppEntry.class.getName(), tapped.getComponent().getClassName());
		// Launching AppEntry with the tapped intent hands the notification to ActionScript once,
		// marked openApp=true, with its body as JSON.
		launch(tapped);
		assertEquals(1, logged("asyncFlashCall onNotification [LOCAL_NOTIFICATION"));
		assertEquals(1, logged("openApp=true"));
		assertEquals(1, logged("\"alertBody\":\"Your energy is full\""));
	}

	@Test
	public void alarmInTheForegroundIsHandedToActionScriptAtOnce() throws Exception {
		SGNMobile ane = start();
		ane.call("scheduleLocalNotification", notification(System.currentTimeMillis() + 1000, "Energy"));
		alarms().getNextScheduledAlarm().operation.send();
		idle();

		// In front, nothing is posted, and the call to ActionScript carries no openApp flag.
		assertEquals(0, notifications().getActiveNotifications().length);
		assertEquals(1, logged("asyncFlashCall onNotification [LOCAL_NOTIFICATION"));
		assertEquals(0, logged("openApp"));
	}
}
