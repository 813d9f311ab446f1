/*
 * Stand-in for the AIR runtime's launcher activity: it creates the SGNMobile context, hands it
 * this activity, and reports pause and resume as the AIR app does.
 */
package com.lantatra.mobile;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity {
	private SGNMobile context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = new SGNMobile();
		context.setActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		context.call("_onActivate");
	}

	@Override
	protected void onPause() {
		super.onPause();
		context.call("_onDeactivate");
	}
}
