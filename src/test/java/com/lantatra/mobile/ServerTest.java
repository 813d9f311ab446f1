/*
 * Checks the network side against StandInServer on local port 80. It covers GCM registration
 * reported to register.php and kept, pushes tracked and then either posted or handed to
 * ActionScript, and tapped pushes opening a link or the app. It also covers purchase verification
 * against the record server and the form POST helper. Each test starts a fresh server in
 * startServer and stops it in stopServer, since only one can hold the port. GCM intents are run
 * through handle, and ActionScript's side is read from the log.
 */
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
import com.jesusla.ane.Closure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class ServerTest extends AneTestCase {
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
		// Builds and creates the service, then calls onHandleIntent directly on the test thread;
		// GCMBaseIntentService makes it public for this.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/**
	 * A GCM message intent carrying the extras these tests vary; a null url is stored as a null
	 * extra.
	 */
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
		// The first started service is the REGISTRATION intent that GCMRegistrar.register sent at
		// start, carrying a random registration id.
		Intent answer = shadowOf(app).getNextStartedService();
		handle(answer);
		String id = answer.getStringExtra("registration_id");

		// await polls for up to ten seconds, so the test doesn't depend on when the report is
		// sent.
		Map<String, String> params = server.await("/register.php").params;
		assertEquals("1001", params.get("appid"));
		assertEquals("android-id-1", params.get("udid"));
		assertEquals(id, params.get("gcmid"));
		// The id is also kept in the GCMInfo preferences and returned as deviceToken by
		// getDeviceInfo.
		assertEquals(id, app.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE).getString("id", null));
		assertEquals(id, ((Map<?, ?>) ane.call("getDeviceInfo")).get("deviceToken"));

		// Registered: the next start asks GCM for nothing.
		start();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushInTheBackgroundIsTrackedAndPosted() throws Exception {
		launch(null).pause();
		// The title extra replaces the default notification title.
		handle(push("Come back", null, "p1").putExtra("title", "News"));
		// Read without waiting: the track request must have been sent by the time handle returns.
		assertEquals("p1", server.requests("/trackpush.php").get(0).params.get("pushid"));
		assertEquals("News", shadowOf(posted()[0].getNotification()).getContentTitle());
		assertEquals("Come back", shadowOf(posted()[0].getNotification()).getContentText());

		// A push with an empty subtitle is neither posted nor tracked, so both counts stay at 1.
		handle(push("", null, "p2"));
		assertEquals(1, posted().length);
		assertEquals(1, server.requests("/trackpush.php").size());
	}

	@Test
	public void pushInTheForegroundGoesToActionScript() throws Exception {
		start();
		handle(push("Come back", null, "p3"));
		assertEquals("p3", server.requests("/trackpush.php").get(0).params.get("pushid"));
		// In front, the push is tracked but not posted, and it goes to ActionScript as
		// REMOTE_NOTIFICATION with its extras as JSON and no openApp flag.
		assertEquals(0, posted().length);
		assertEquals(1, logged("asyncFlashCall onNotification [REMOTE_NOTIFICATION"));
		assertEquals(1, logged("\"pushid\":\"p3\""));
		assertEquals(0, logged("openApp"));
		// Being seen at once, the push also counts as opened, so trackopenpush.php is called.
		assertEquals("p3", server.await("/trackopenpush.php").params.get("pushid"));
	}

	@Test
	public void pushWithoutServerIsStillPosted() throws Exception {
		// With the server stopped, the track request fails; sendPostRequest only logs the failure,
		// and the notification is still posted with the default title.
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
		// The notification's PendingIntent is read back as the intent a tap would send.
		Intent tapped = shadowOf(posted()[0].getNotification().contentIntent).getSavedIntent();

		// With a url, the tap opens OpenPushActivity, which starts an ACTION_VIEW for that url.
		ActivityController<OpenPushActivity> open = Robolectric.buildActivity(OpenPushActivity.class, tapped).setup();
		Intent view = shadowOf(open.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/sale", view.getDataString());
		// Back from the link, the user is not sent to it again.
		assertTrue(open.get().isFinishing());
		assertEquals("p5", server.await("/trackopenpush.php").params.get("pushid"));
		// The open is tracked exactly once, going by the log count.
		assertEquals(1, logged("trackopenpush.php"));
	}

	@Test
	public void tappedPushWithoutUrlOpensTheApp() throws Exception {
		launch(null).pause();
		handle(push("Come back", null, "p6"));
		Intent tapped = shadowOf(posted()[0].getNotification().contentIntent).getSavedIntent();
		// Without a url, the tap opens AppEntry itself.
		assertEquals(AppEntry.class.getName(), tapped.getComponent().getClassName());

		launch(tapped);
		assertEquals("p6", server.await("/trackopenpush.php").params.get("pushid"));
		assertEquals(1, logged("asyncFlashCall onNotification [REMOTE_NOTIFICATION"));
		assertEquals(1, logged("openApp=true"));
		// The remote push must not also be taken for a local notification.
		assertEquals(0, logged("LOCAL_NOTIFICATION"));
	}

	/**
	 * Builds a receipt with a vendor and product gems_100; the varargs are key, value pairs, e.g.
	 * "_signature", "s" adds _signature=s. An odd count throws at fields[i + 1].
	 */
	private static Map<String, String> receipt(String vendor, String... fields) {
		Map<String, String> receipt = new HashMap<String, String>();
		receipt.put("vendor", vendor);
		receipt.put("productIdentifier", "gems_100");
		for (int i = 0; i < fields.length; i += 2) {
			receipt.put(fields[i], fields[i + 1]);
		}
		return receipt;
	}

	@Test
	public void verifyTransactionAsksTheRecordServer() throws Exception {
		SGNMobile ane = start();
		// With no record URL there is nothing to ask: verified.
		assertEquals(true, ane.call("verifyTransaction", receipt("GOOGLE", "_signedData", "d", "_signature", "s"), new Closure()));
		// Closure logs what the callback is given, so asyncInvoke [true] shows the callback got
		// true as well as the return value.
		assertEquals(1, logged("asyncInvoke [true]"));

		// Points the record URL at the record path of the local server.
		ane.call("setRecordTransactionURL", "http://localhost" + StandInServer.RECORD_PATH);
		ane.call("verifyTransaction", receipt("GOOGLE", "_signedData", "{\"orderId\":\"1\"}", "_signature", "sig"), new Closure());
		Map<String, String> params = server.await(StandInServer.RECORD_PATH).params;
		assertEquals("android-id-1", params.get("iphone_id"));
		assertEquals("1001", params.get("app_id"));
		assertEquals("1", params.get("quantity"));
		assertEquals("gems_100", params.get("app_store_id"));
		// The receipt fields map onto the form: _signedData becomes store_transaction_id,
		// _signature becomes response, quantity is 1, and GOOGLE is sent as market_id GO.
		assertEquals("{\"orderId\":\"1\"}", params.get("store_transaction_id"));
		assertEquals("sig", params.get("response"));
		assertEquals("GO", params.get("market_id"));
		// The server answers unpaid with a body that is not JSON, which must end in false. The
		// callback comes later, so awaitLogged idles the main looper until it is logged.
		awaitLogged("asyncInvoke [false]", 1);
		assertEquals(1, logged("asyncInvoke [false]"));

		server.setPaid(true);
		ane.call("verifyTransaction", receipt("AMAZON", "_purchaseToken", "token"), new Closure());
		// The count of 2 includes the first true, given when there was nothing to ask.
		awaitLogged("asyncInvoke [true]", 2);
		assertEquals(2, logged("asyncInvoke [true]"));
		params = server.requests(StandInServer.RECORD_PATH).get(1).params;
		// For AMAZON, _purchaseToken is both store_transaction_id and response, with market_id AM.
		assertEquals("AM", params.get("market_id"));
		assertEquals("token", params.get("store_transaction_id"));
		assertEquals("token", params.get("response"));

		// A receipt without its fields is refused at once.
		assertEquals(false, ane.call("verifyTransaction", receipt("GOOGLE", "_signedData", "d"), new Closure()));
		assertEquals(2, logged("asyncInvoke [false]"));
		// This false came without asking: the record path still has only its two earlier requests.
		assertEquals(2, server.requests(StandInServer.RECORD_PATH).size());
	}

	@Test
	public void sendPostRequestPostsAForm() {
		// Called without any context. The pairs are sent form-encoded, so the spaces and & come
		// back intact after the server's URL decoding.
		ServerNotification.sendPostRequest("http://push.service.example/post.php",
				new String[][] { { "appid", "1001" }, { "message", "hello world & more" } });
		StandInServer.Request request = server.requests("/post.php").get(0);
		assertEquals("POST", request.method);
		assertEquals("1001", request.params.get("appid"));
		assertEquals("hello world & more", request.params.get("message"));
	}
}
