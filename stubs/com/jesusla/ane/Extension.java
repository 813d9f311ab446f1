/*
 * Stand-in for the helper library com.jesusla.ane, which is served nowhere: a small working
 * replacement written from its callers. Logging for the extension's code.
 */
package com.jesusla.ane;

import android.util.Log;

public class Extension {
	public static final String TAG = "ANE";

	public static void debug(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void warn(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	/**
	 * Logs the error and returns null; the caller goes on.
	 */
	public static Object fail(String format, Object... args) {
		Log.e(TAG, format(format, args));
		return null;
	}

	public static Object fail(Throwable error, String format, Object... args) {
		Log.e(TAG, format(format, args), error);
		return null;
	}

	private static String format(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}
}
