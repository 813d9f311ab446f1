package com.lantatra.mobile;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {
	
	/**
	 * Names the service explicitly so it is found in com.lantatra.mobile whatever the application's
	 * package is.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.lantatra.mobile.GCMIntentService";
	}

}
