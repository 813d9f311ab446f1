/*
 * Stand-in for the helper library com.jesusla.ane, which is served nowhere: an ActionScript
 * callback that the AIR runtime hands in. Here what it is handed is logged for ActionScript.
 */
package com.jesusla.ane;

import android.util.Log;

import java.util.Arrays;

public class Closure {
	public void asyncInvoke(Object[] args) {
		Log.i(Extension.TAG, "asyncInvoke " + Arrays.deepToString(args));
	}
}
