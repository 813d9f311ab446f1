/*
 * Receives install-referrer broadcasts and saves the referrer string in the "sgn_referrer"
 * preferences. It then forwards the same intent to other receivers whose class names are listed as
 * values in this receiver's manifest meta-data. Each one is created by reflection, and a failing
 * class is logged while the loop moves on. getReferrer reads the saved value back.
 */
package com.lantatra.mobile;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jesusla.ane.Extension;

import java.util.Set;

public class InstallTracker extends BroadcastReceiver {

	private static SharedPreferences SP;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// SP is static and assigned only here, so getReferrer returns "unknown" until a broadcast
		// has arrived in this process.
		SP = context.getSharedPreferences("sgn_referrer", Context.MODE_PRIVATE);
		String referrer = intent.getStringExtra("referrer");
		if(referrer != null) {
	    	SharedPreferences.Editor editor = SP.edit();
			editor.putString("referrer", referrer);
			editor.commit();

			try {
				// Keeps the last attempted class name for the failure log.
				String receiver = "";
	        	PackageManager pm = context.getPackageManager();
	        	if( pm == null ) {
	        		return;
	        	}
	        	
	        	ComponentName cn = new ComponentName(context, InstallTracker.class);
	        	ActivityInfo ai = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
	        	if( ai == null ) {
	        		return;
	        	}
	        	
	        	Bundle metaData = ai.metaData;
	        	if( metaData == null ) {
	        		return;
	        	}
	        	Set<String> receivers = metaData.keySet();
	        	if( receivers != null ) {
		    		for( String key : receivers )
		    		{
		    			try {
			    			receiver = metaData.getString(key);
			        		BroadcastReceiver forwardReceiver = (BroadcastReceiver) Class.forName(receiver).newInstance();
		        			forwardReceiver.onReceive(context, intent);
		        			Extension.debug("Successfully forwarded install notification to "+receiver);
		        			// continue skips the failure log below.
		        			continue;
		    			}
		    			catch( Exception err ) {}
		    			Extension.debug("Could not forward Market's INSTALL_REFERRER intent to "+receiver);
		    		}
	        	}
	        }
	        catch( Exception err ) {
	        	Extension.debug("Unhandled exception while forwarding install intents.  Possibly lost some install information." + err);
	        }
		}
	}

	public static String getReferrer() {
		try {
			if(SP != null) {
				// "unknown" is also the result when nothing was saved.
				return SP.getString("referrer", "unknown");
			}
		}
		catch( ClassCastException ex ) {}
		
		return "unknown";
	}
	
}
