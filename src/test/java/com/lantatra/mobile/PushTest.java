package com.lantatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.example.service.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class PushTest extends AneTestCase {
	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Does what Android does with an intent that starts GCMIntentService. */
	private static void handle(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	private static Intent push(String subtitle, String url, String pushId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("subtitle", subtitle);
		intent.putExtra("url", url);
		intent.putExtra("pushid", pushId);
		return intent;
	}

	private StatusBarNotification[] posted() {
		return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	@Test
	public void registrationIsReportedAndKept() throws Exception {
		SGNMobile ane = start();
		Intent answer = shadowOf(app).getNextStartedService();
		handle(answer);
		String id = answer.getStringExtra("registration_id");

		Map<String, String> params = server.await("/register.php").params;
		assertEquals("1001", params.get("appid"));
		assertEquals("android-id-1", params.get("udid"));
		assertEquals(id, params.get("gcmid"));
		assertEquals(id, app.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE).getString("id", null));
		assertEquals(id, ((Map<?, ?>) ane.call("getDeviceInfo")).get("deviceToken"));

		// Registered: the next start asks GCM for nothing.
		start();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushInTheBackgroundIsTrackedAndPosted() throws Exception {
		launch(null).pause();
		handle(push("Come back", null, "p1").putExtra("title", "News"));
		assertEquals("p1", server.requests("/trackpush.php").get(0).params.get("pushid"));
		assertEquals("News", shadowOf(posted()[0].getNotification()).getContentTitle());
		assertEquals("Come back", shadowOf(posted()[0].getNotification()).getContentText());

		handle(push("", null, "p2"));
		assertEquals(1, posted().length);
		assertEquals(1, server.requests("/trackpush.php").size());
	}

	@Test
	public void pushInTheForegroundGoesToActionScript() throws Exception {
		start();
		handle(push("Come back", null, "p3"));
		assertEquals("p3", server.requests("/trackpush.php").get(0).params.get("pushid"));
		assertEquals(0, posted().length);
		assertEquals(1, logged("asyncFlashCall onNotification [REMOTE_NOTIFICATION"));
		assertEquals(1, logged("\"pushid\":\"p3\""));
		assertEquals(0, logged("openApp"));
	}

	@Test
	public void pushWithoutServerIsStillPosted() throws Exception {
		server.stop();
		launch(null).pause();
		handle(push("Come back", null, "p4"));
		assertTrue(logged("sendPostRequest") > 0);
		assertEquals("SGN Mobile", shadowOf(posted()[0].getNotification()).getContentTitle());
	}

	@Test
	public void tappedPushWithUrlOpensIt() throws Exception {
		launch(null).pause();
		handle(push("Sale", "http://example.com/sale", "p5"));
		Intent tapped = shadowOf(posted()[0].getNotification().contentIntent).getSavedIntent();

		ActivityController<OpenPushActivity> open = Robolectric.buildActivity(OpenPushActivity.class, tapped).setup();
		open.stop().start();
		Intent view = shadowOf(open.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/sale", view.getDataString());
		assertEquals("p5", server.await("/trackopenpush.php").params.get("pushid"));
		assertEquals(1, logged("trackopenpush.php"));
	}

	@Test
	public void tappedPushWithoutUrlOpensTheApp() throws Exception {
		launch(null).pause();
		handle(push("Come back", null, "p6"));
		Intent tapped = shadowOf(posted()[0].getNotification().contentIntent).getSavedIntent();
		assertEquals(AppEntry.class.getName(), tapped.getComponent().getClassName());

		launch(tapped);
		assertEquals("p6", server.await("/trackopenpush.php").params.get("pushid"));
		assertEquals(1, logged("asyncFlashCall onNotification [REMOTE_NOTIFICATION"));
		assertEquals(1, logged("openApp=true"));
		assertEquals(0, logged("LOCAL_NOTIFICATION"));
	}
}
