package com.lantatra.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * Plays the AIR host: launches AppEntry and reads what the context delivered to ActionScript from
 * the log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AneTestCase {

	@Before
	public void resetProcess() throws Exception {
		// Robolectric keeps one process for many tests.
		clear(ContextUtils.class, "instance");
		clear(SGNMobile.class, "activeInstance");
		clear(InstallTracker.class, "SP");
		clear(ServerNotification.class, "instance");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "android-id-1");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(GSF);
	}

	/** Google's services framework, which a device needs for pushes. */
	static final PackageInfo GSF = new PackageInfo();
	static {
		GSF.packageName = "com.google.android.gsf";
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	static ActivityController<AppEntry> launch(Intent intent) {
		ActivityController<AppEntry> controller = Robolectric.buildActivity(AppEntry.class, intent).setup();
		idle();
		return controller;
	}

	static SGNMobile start() {
		launch(null);
		return SGNMobile.activeInstance;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int logged(String part) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(part)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Idles the main looper until the text has been logged, for up to ten seconds.
	 */
	static void awaitLogged(String part, int count) throws InterruptedException {
		for (int i = 0; i < 100 && logged(part) < count; i++) {
			Thread.sleep(100);
			idle();
		}
	}
}
