package com.lantatra.mobile;

import com.jesusla.ane.Extension;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: the AIR host's part. Launches AppEntry, calls the context as ActionScript
 * would, and prints what comes back and what the context dispatched.
 * Run with: mvn -B test -Dtest=Example
 */
public class Example extends AneTestCase {

	@Test
	public void run() {
		SGNMobile ane = start();
		ane.call("log", "Hello from ActionScript");
		System.out.println("getDeviceInfo -> " + ane.call("getDeviceInfo"));
		System.out.println("scheduledLocalNotifications -> " + ane.call("scheduledLocalNotifications"));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Extension.TAG)) {
			System.out.println("ANE: " + item.msg);
		}
	}
}
