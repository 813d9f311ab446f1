/*
 * Stand-in for the GCM client library, which is served nowhere, and for Google's push service
 * behind it. register answers as the service would: a REGISTRATION broadcast to the app's package
 * with a fresh registration id. checkDevice refuses a device without Google's services framework.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/** A device without Google's services framework can't take pushes. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not support GCM");
		}
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String id) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", id).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(REGISTRATION);
		answer.setPackage(context.getPackageName());
		answer.putExtra("registration_id", UUID.randomUUID().toString());
		context.sendBroadcast(answer);
	}
}
