/*
 * Checks that the install-referrer broadcast is stored by InstallTracker and handed on to
 * receivers the app names in InstallTracker's manifest meta-data.
 */
package com.lantatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstallTrackerTest extends AneTestCase {

	/** A receiver that an app names in InstallTracker's meta-data. */
	public static class ForwardedReceiver extends BroadcastReceiver {
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	@Test
	public void referrerIsStoredAndForwarded() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric builds this package info from the test manifest, so editing the receiver's
		// metaData here gives InstallTracker meta-data without a manifest change.
		for (ActivityInfo receiver : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers) {
			if (receiver.name.equals(InstallTracker.class.getName())) {
				receiver.metaData = new Bundle();
				// A class name with nothing behind it sits beside the real one, so forwarding must
				// survive an entry that can't be loaded.
				receiver.metaData.putString("missing", "com.example.NoSuchReceiver");
				receiver.metaData.putString("forward", ForwardedReceiver.class.getName());
			}
		}
		// resetProcess clears InstallTracker.SP, so no earlier test's referrer carries into this
		// one.
		assertEquals("unknown", InstallTracker.getReferrer());

		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		app.sendBroadcast(install.putExtra("referrer", "utm_source=ads"));
		idle();

		assertEquals("utm_source=ads", InstallTracker.getReferrer());
		assertEquals("utm_source=ads", ForwardedReceiver.received.getStringExtra("referrer"));
	}
}
