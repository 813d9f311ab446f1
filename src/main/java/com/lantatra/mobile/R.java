package com.lantatra.mobile;

public final class R {

	public static final class attr {
	}

	public static final class drawable {
		public static int ic_gcm_notification = 0x7f020000;
	}
}
