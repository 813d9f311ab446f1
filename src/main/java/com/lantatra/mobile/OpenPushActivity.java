/*
 * On start it reports a push open for a non-empty "pushId" extra, then views a non-empty "url" and
 * finishes. Clearing pushId stops a later onStart from reporting again.
 */
package com.lantatra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OpenPushActivity extends Activity
{
	@Override
	protected void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			String pushId = extras.getString("pushId");
			if(pushId != null && !pushId.equals("")) {
				getIntent().putExtra("pushId", "");
				ServerNotification.get().sendPushOpenTracking(this, pushId);
			}
		
			String url = extras.getString("url");
			if( url != null && !url.equals("") ) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				finish();
			}
		}
	}
}
