package com.lantatra.mobile;

import static org.junit.Assert.assertEquals;

import com.example.service.StandInServer;
import com.jesusla.ane.Closure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class ServerTest extends AneTestCase {
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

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
		assertEquals(1, logged("asyncInvoke [true]"));

		ane.call("setRecordTransactionURL", "http://localhost" + StandInServer.RECORD_PATH);
		ane.call("verifyTransaction", receipt("GOOGLE", "_signedData", "{\"orderId\":\"1\"}", "_signature", "sig"), new Closure());
		Map<String, String> params = server.await(StandInServer.RECORD_PATH).params;
		assertEquals("android-id-1", params.get("iphone_id"));
		assertEquals("1001", params.get("app_id"));
		assertEquals("1", params.get("quantity"));
		assertEquals("gems_100", params.get("app_store_id"));
		assertEquals("{\"orderId\":\"1\"}", params.get("store_transaction_id"));
		assertEquals("sig", params.get("response"));
		assertEquals("GO", params.get("market_id"));
		awaitLogged("asyncInvoke [false]", 1);
		assertEquals(1, logged("asyncInvoke [false]"));

		server.setPaid(true);
		ane.call("verifyTransaction", receipt("AMAZON", "_purchaseToken", "token"), new Closure());
		awaitLogged("asyncInvoke [true]", 2);
		assertEquals(2, logged("asyncInvoke [true]"));
		params = server.requests(StandInServer.RECORD_PATH).get(1).params;
		assertEquals("AM", params.get("market_id"));
		assertEquals("token", params.get("store_transaction_id"));
		assertEquals("token", params.get("response"));

		// A receipt without its fields is refused at once.
		assertEquals(false, ane.call("verifyTransaction", receipt("GOOGLE", "_signedData", "d"), new Closure()));
		assertEquals(2, logged("asyncInvoke [false]"));
		assertEquals(2, server.requests(StandInServer.RECORD_PATH).size());
	}

	@Test
	public void sendPostRequestPostsAForm() {
		ServerNotification.sendPostRequest("http://push.service.example/post.php",
				new String[][] { { "appid", "1001" }, { "message", "hello world & more" } });
		StandInServer.Request request = server.requests("/post.php").get(0);
		assertEquals("POST", request.method);
		assertEquals("1001", request.params.get("appid"));
		assertEquals("hello world & more", request.params.get("message"));
	}
}
