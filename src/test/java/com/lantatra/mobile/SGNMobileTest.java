/*
 * Checks the Android side of the extension context through AppEntry launches. It covers session
 * and install bookkeeping in the activity's preferences, GCM registration at start and how a
 * launch goes on a device without Google's services framework. It also covers device info,
 * logging, popups, screen size, pause and resume, and URL dispatch, plus the calls that do nothing
 * on Android.
 */
package com.lantatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.jesusla.ane.Closure;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

public class SGNMobileTest extends AneTestCase {

	@Test
	public void startCountsSessionsAndRegistersWithGcm() {
		ActivityController<AppEntry> first = launch(null);
		// A later AppEntry uses this same preferences file, so this object still sees the second
		// launch's writes.
		SharedPreferences prefs = first.get().getPreferences(Context.MODE_PRIVATE);
		assertEquals(1, prefs.getInt("SGNSessionCount", 0));
		assertEquals("1.0", prefs.getString("SGNInstallVersion", null));
		long installDate = prefs.getLong("SGNInstallDate", 0);
		assertTrue(installDate > 0);

		// GCMRegistrar.register answers with a REGISTRATION broadcast, and GCMBroadcastReceiver
		// turns it into a started GCMIntentService, so the first started service carries a fresh
		// registration id.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", service.getAction());
		assertFalse(service.getStringExtra("registration_id").isEmpty());

		// A second launch raises the count to 2 but keeps the first install date.
		launch(null);
		assertEquals(2, prefs.getInt("SGNSessionCount", 0));
		assertEquals(installDate, prefs.getLong("SGNInstallDate", 0));
	}

	@Test
	public void startWithoutGcmStillHandlesTheLaunchNotification() {
		// resetProcess installs the services framework before each test; removing it makes
		// GCMRegistrar.checkDevice throw.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(GSF.packageName);
		// The launch intent's extraData JSON must still reach ActionScript as a local notification
		// even though no GCM service is started.
		launch(new Intent().putExtra("extraData", "{\"f\":1,\"ab\":\"Hi\"}"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(1, logged("asyncFlashCall onNotification [LOCAL_NOTIFICATION"));
	}

	@Test
	public void getDeviceInfo() {
		Map<?, ?> info = (Map<?, ?>) start().call("getDeviceInfo");
		assertEquals("android", info.get("os"));
		assertEquals("android" + Build.VERSION.RELEASE, info.get("osVersion"));
		// The id is the ANDROID_ID that resetProcess writes into Settings.Secure.
		assertEquals("android-id-1", info.get("androidId"));
		assertEquals(Build.MODEL, info.get("deviceModel"));
		assertNotNull(info.get("macAddress"));
		assertTrue(info.containsKey("imei"));
		// There is no deviceToken until a GCM registration has been handled, which this test never
		// does.
		assertFalse(info.containsKey("deviceToken"));
	}

	@Test
	public void log() {
		start().call("log", "hello from ActionScript");
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("ANE").get(ShadowLog.getLogsForTag("ANE").size() - 1);
		assertEquals(Log.INFO, item.type);
		assertEquals("hello from ActionScript", item.msg);
	}

	@Test
	public void showNativePopupCallsBackWithTheClickedIndex() {
		// Three labels fill the positive, negative and neutral buttons in that order, so Later is
		// the neutral one.
		start().call("showNativePopup", "Title", "Message", new String[] { "Yes", "No", "Later" }, new Closure());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		// Clicking the negative button, No, passes index 1 to the callback, which Closure logs as
		// asyncInvoke [1].
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, logged("asyncInvoke [1]"));
	}

	@Test
	public void screenSizeAndIsTablet() {
		SGNMobile phone = start();
		// 3.55 matches the diagonal of Robolectric's default 320x470dp screen at 160 dpi:
		// sqrt(320² + 470²) / 160 ≈ 3.55 inches, which counts as a phone.
		assertEquals(3.55, (Float) phone.call("screenSize"), 0.01);
		assertEquals(false, phone.call("isTablet"));

		// New qualifiers apply to activities started afterwards, so a fresh start measures
		// 800x1280dp: sqrt(800² + 1280²) / 160 ≈ 9.43 inches, which counts as a tablet.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
		SGNMobile tablet = start();
		assertEquals(9.43, (Float) tablet.call("screenSize"), 0.01);
		assertEquals(true, tablet.call("isTablet"));
	}

	@Test
	public void pauseAndResumeDeactivateAndActivate() {
		ActivityController<AppEntry> app = launch(null);
		assertTrue(SGNMobile.activeInstance.isActive());
		app.pause();
		assertFalse(SGNMobile.activeInstance.isActive());
		app.resume();
		assertTrue(SGNMobile.activeInstance.isActive());
	}

	@Test
	public void sendOpenURLDispatchesOnlySgnUrls() {
		// Sent before any context exists, this URL is dropped, not held for later, as the first
		// count of 0 shows.
		SGNMobile.sendOpenURL("sgnapp://reward?id=7");
		start();
		// The query is dispatched still percent-encoded, exactly as given.
		SGNMobile.sendOpenURL("sgnapp://reward?id=8%20x");
		SGNMobile.sendOpenURL("http://example.com/sgn");
		assertEquals(0, logged("dispatchStatusEventAsync sgnapp://reward?id=7"));
		assertEquals(1, logged("dispatchStatusEventAsync sgnapp://reward?id=8%20x OPEN_URL"));
		// Only sgnapp URLs are dispatched, with level OPEN_URL; the http one is ignored.
		assertEquals(0, logged("http://example.com/sgn OPEN_URL"));
	}

	@Test
	public void callsAndroidHasNothingToDoFor() {
		SGNMobile ane = start();
		// Calls that have nothing to do on Android are accepted without effect: the badge number
		// reads 0 after being set to 5, and the scheduled list stays empty.
		assertNull(ane.call("fixMuteSwitch"));
		ane.call("setApplicationIconBadgeNumber", 5);
		assertEquals(0, ane.call("applicationIconBadgeNumber"));
		ane.call("setScheduledLocalNotifications", (Object) new Object[] { Collections.emptyMap() });
		assertEquals(Collections.emptyList(), ane.call("scheduledLocalNotifications"));
	}
}
